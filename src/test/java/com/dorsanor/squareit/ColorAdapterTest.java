/*
 * Checks how ColorAdapter lays out swatches from the pipe-separated pref_swatches string and how
 * addColor rewrites it. Each test commits the string before building an adapter.
 */
package com.dorsanor.squareit;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColorAdapterTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

	@Test
	public void savedSwatchesFollowTheFixedOnesAndAddedColoursGoFirst() {
		preferences.edit().putString("pref_swatches", "1|2|3|4|5|6|7|8|9|10").commit();
		ColorAdapter adapter = new ColorAdapter(2, 6, context);
		// Two fixed swatches, white and black, come before the ten saved ones: 2 + 10 = 12.
		assertEquals(12, adapter.getCount());
		assertEquals(Color.WHITE, adapter.getItem(0));
		assertEquals(Color.BLACK, adapter.getItem(1));
		assertEquals(1, adapter.getItem(2));
		assertEquals(10, adapter.getItem(11));

		adapter.addColor(42);
		assertEquals(42, adapter.getItem(2));
		assertEquals(9, adapter.getItem(11));
		// The new colour goes in front and the last saved one, 10, drops, so ten saved slots
		// remain.
		assertEquals("42|1|2|3|4|5|6|7|8|9", preferences.getString("pref_swatches", ""));
		assertEquals(42, new ColorAdapter(2, 6, context).getItem(2));
	}

	@Test
	public void aBadSavedNumberKeepsTheSlotsReadBeforeIt() {
		preferences.edit().putString("pref_swatches", "1|2|x|4").commit();
		ColorAdapter adapter = new ColorAdapter(2, 6, context);
		// Parsing stops at "x": slots 2 and 3 hold 1 and 2, and the slots after it keep the
		// adapter's built-in colours, so the saved 4 is ignored too.
		assertEquals(2, adapter.getItem(3));
		assertEquals(0xFF928854, adapter.getItem(4));
		assertEquals(0xFF96A782, adapter.getItem(5));
	}
}
