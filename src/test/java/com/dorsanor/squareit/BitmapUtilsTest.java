/*
 * Checks getRealPathFromURI on two kinds of URI. For a file: URI the path comes from the URI and
 * the degrees from the JPEG's EXIF tag. For a content: URI both come from the row the test media
 * store answers.
 */
package com.dorsanor.squareit;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).get();

	@Test
	public void fileUriGivesItsPathAndExifOrientation() throws Exception {
		File photo = Pictures.jpeg("turned.jpg", 20, 10, 8);
		BitmapInfo info = BitmapUtils.getRealPathFromURI(activity, Uri.fromFile(photo));
		assertEquals(photo.getAbsolutePath(), info.Path);
		// EXIF orientation 8 maps to a 270 degree turn.
		assertEquals(270, info.Orientation);
	}

	@Test
	public void contentUriGivesTheMediaStoreColumnsThatExist() {
		Robolectric.buildContentProvider(Pictures.MediaStore.class).create("test.media");
		Uri uri = Uri.parse("content://test.media/images/1");
		// The provider reads these statics at each query, so setting them after create still takes
		// effect.
		Pictures.MediaStore.columns = new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION };
		Pictures.MediaStore.values = new Object[] { "/pictures/a.jpg", 90 };
		BitmapInfo info = BitmapUtils.getRealPathFromURI(activity, uri);
		assertEquals("/pictures/a.jpg", info.Path);
		assertEquals(90, info.Orientation);

		Pictures.MediaStore.columns = new String[] { MediaStore.Images.Media.DATA };
		Pictures.MediaStore.values = new Object[] { "/pictures/b.jpg" };
		info = BitmapUtils.getRealPathFromURI(activity, uri);
		assertEquals("/pictures/b.jpg", info.Path);
		// Without an ORIENTATION column the result falls back to 0 degrees.
		assertEquals(0, info.Orientation);
	}
}
