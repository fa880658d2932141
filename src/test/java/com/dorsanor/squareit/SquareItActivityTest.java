/*
 * Drives the main screen through its shadow. A click starts an image chooser for a result, and
 * pick answers it with a file: or content: URI. The activity then starts PreviewActivity with the
 * picture's path and its turn in degrees as the file_path and file_orientation extras. Content
 * URIs resolve through the test media store, and the settings item opens SettingsActivity, built
 * here from the recorded intent.
 */
package com.dorsanor.squareit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SquareItActivityTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets a freshly set-up activity.
	 */
	private final SquareItActivity activity = Robolectric.buildActivity(SquareItActivity.class).setup().get();

	private Intent pick(Uri uri) {
		// Takes the chooser started for a result, so each pick must follow a click that started
		// one.
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void startShowsTheMainScreen() {
		assertTrue(activity.findViewById(R.id.buttonSelectImage).isShown());
		assertTrue(activity.findViewById(R.id.fabbutton).isShown());
		assertTrue(activity.findViewById(R.id.adView).isShown());
		assertTrue(Pictures.clickAction(activity, "Settings"));
	}

	@Test
	public void floatingButtonPicksAPictureForThePreview() throws Exception {
		File photo = Pictures.jpeg("pick.jpg", 40, 20, 6);
		activity.findViewById(R.id.fabbutton).performClick();
		// Peeks rather than takes, leaving the chooser for pick to answer.
		ShadowActivity.IntentForResult chooser = shadowOf(activity).peekNextStartedActivityForResult();
		assertEquals(1, chooser.requestCode);
		assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

		Intent preview = pick(Uri.fromFile(photo));
		assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(photo.getAbsolutePath(), preview.getStringExtra("file_path"));
		// EXIF tag 6 becomes 90 degrees.
		assertEquals(90, preview.getIntExtra("file_orientation", -1));
	}

	@Test
	public void pickReadsExifTagsAndToastsWithoutAPath() throws Exception {
		// Each pair holds an EXIF orientation tag and the degrees the preview should get.
		int[][] tagToDegrees = { { 3, 180 }, { 8, 270 }, { 1, 0 } };
		for (int[] pair : tagToDegrees) {
			activity.findViewById(R.id.buttonSelectImage).performClick();
			Intent preview = pick(Uri.fromFile(Pictures.jpeg("tag" + pair[0] + ".jpg", 20, 20, pair[0])));
			assertEquals(pair[1], preview.getIntExtra("file_orientation", -1));
		}
		// A content: pick takes its path from the media store.
		File photo = Pictures.jpeg("content.jpg", 20, 20, 3);
		Pictures.MediaStore.columns = new String[] { MediaStore.Images.Media.DATA };
		Pictures.MediaStore.values = new Object[] { photo.getPath() };
		Robolectric.buildContentProvider(Pictures.MediaStore.class).create("test.media");
		activity.findViewById(R.id.buttonSelectImage).performClick();
		Intent preview = pick(Uri.parse("content://test.media/images/2"));
		assertEquals(photo.getPath(), preview.getStringExtra("file_path"));
		// The row has no ORIENTATION column, yet the test expects 180, from the file's own EXIF
		// tag 3.
		assertEquals(180, preview.getIntExtra("file_orientation", -1));
		activity.findViewById(R.id.buttonSelectImage).performClick();
		// The latest start stays the picker's: no preview is opened.
		assertEquals(Intent.ACTION_CHOOSER, pick(Uri.parse("content://nowhere/1")).getAction());
		// No provider serves that authority, so no path is found and the activity shows a toast
		// instead.
		assertEquals("Load image failed. ", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsShowsThePreferencesAndStoresAChoice() {
		assertTrue(Pictures.clickAction(activity, "Settings"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		ListView list = settings.getListView();
		// The screen lists three preferences; the first row is pref_no_border, and a click flips
		// it from true to false.
		assertEquals(3, list.getAdapter().getCount());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("pref_no_border", true));
		list.performItemClick(null, 0, 0);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("pref_no_border", true));
	}
}
