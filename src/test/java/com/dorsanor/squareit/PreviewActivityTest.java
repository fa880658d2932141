/*
 * Exercises PreviewActivity on pictures written by Pictures. The path and turn are passed as
 * file_path and file_orientation extras, or as a shared content URI. AsyncTasks run their
 * background work in place, and open and click drain the main looper, so each load's result,
 * dialog dismissal and posted click work are done before anything is asserted. Tests read the
 * shown square from the image view and the border colour from the swatch preference. Saves are
 * checked in the SquareIt directory of external storage, where a save keeps the original's file
 * name.
 */
package com.dorsanor.squareit;

import static com.dorsanor.squareit.Pictures.near;
import static com.dorsanor.squareit.Pictures.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Most tests load photo.jpg, so their saves land here; a save of shot.png lands beside it as
	 * shot.png.
	 */
	private final File saved = new File(Environment.getExternalStorageDirectory(), "SquareIt/photo.jpg");

	/** Answers a scan as the system's media scanner does, with the file's URI. */
	@Implements(MediaScannerConnection.class)
	public static class Scanner {
		@Implementation
		protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
				MediaScannerConnection.OnScanCompletedListener callback) {
			// Reports the scan as done at once with the file's own URI, so sharing goes on without
			// a media scanner; only the first path is answered.
			callback.onScanCompleted(paths[0], Uri.fromFile(new File(paths[0])));
		}
	}

	@Before
	public void runTasksInPlace() {
		// Each execute runs the background work on the calling thread, while onPostExecute still
		// waits on the main looper, which idle() drains.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Booleans are stored as booleans; any other value is cast to String, so an Integer would
	 * throw ClassCastException.
	 */
	private void setPreference(String key, Object value) {
		if (value instanceof Boolean) {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, (Boolean) value).commit();
		} else {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, (String) value).commit();
		}
	}

	private ActivityController<PreviewActivity> controller(File photo, int orientation) {
		return Robolectric.buildActivity(PreviewActivity.class, new Intent(context, PreviewActivity.class)
				.putExtra("file_path", photo.getPath()).putExtra("file_orientation", orientation));
	}

	private PreviewActivity open(File photo, int orientation) {
		// setup() runs the lifecycle through resume, which starts the load; idle() then delivers
		// its result.
		PreviewActivity activity = controller(photo, orientation).setup().get();
		idle();
		return activity;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(PreviewActivity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	@Test
	public void previewShowsTheTurnedPictureSquareOnTheBorderColour() throws Exception {
		// The border colour is read from the swatch preference as an int.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("swatch", Color.GREEN).commit();
		// EXIF tag 1 means no turn, so the 90 degrees come from the extra. The 200 by 100 picture
		// becomes 100 by 200 inside a 200 square, spanning x 50 to 150.
		PreviewActivity activity = open(Pictures.jpeg("photo.jpg", 200, 100, 1), 90);
		Bitmap square = shown(activity);
		assertEquals(200, square.getWidth());
		assertEquals(200, square.getHeight());
		// x 20 lies left of the picture, so it shows the exact border colour. The clockwise turn
		// moves the red left half to the top.
		assertEquals(Color.GREEN, square.getPixel(20, 100));
		assertTrue(near(square.getPixel(100, 40), Color.RED));
		assertTrue(near(square.getPixel(100, 160), Color.BLUE));
		// Opening the preview already made the save directory.
		assertTrue(saved.getParentFile().isDirectory());
		// The progress dialog is dismissed once the load ends.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void previewWithoutAPathOrOfAnUnreadableFileToasts() {
		// With no extras there is no path, and a missing file fails to decode; both cases give the
		// same toast.
		Robolectric.buildActivity(PreviewActivity.class).setup();
		assertEquals("Load image failed. ", ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		PreviewActivity activity = open(new File(context.getCacheDir(), "missing.jpg"), 90);
		assertEquals("Load image failed. ", ShadowToast.getTextOfLatestToast());
		// With no bitmap loaded, the rotate buttons, the colour popup and its close button must
		// still run without throwing.
		click(activity, R.id.buttonRotateLeft);
		click(activity, R.id.buttonRotateRight);
		Pictures.clickAction(activity, "Color");
		activity.pw.getContentView().findViewById(R.id.close_button).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void sharedContentUriOpensThePreviewWithTheMediaStoreOrientation() throws Exception {
		File photo = Pictures.jpeg("photo.jpg", 200, 100, 1);
		Pictures.MediaStore.columns = new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION };
		// The row's 180 degrees swap the halves: blue on the left, red on the right.
		Pictures.MediaStore.values = new Object[] { photo.getPath(), 180 };
		Robolectric.buildContentProvider(Pictures.MediaStore.class).create("test.media");
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://test.media/images/1"));
		PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, send).setup().get();
		idle();
		assertTrue(near(shown(activity).getPixel(40, 100), Color.BLUE));
		assertTrue(near(shown(activity).getPixel(160, 100), Color.RED));
	}

	@Test
	public void rotatingTurnsThePreviewAndTheSavedFile() throws Exception {
		// At turn 0 red is the left half, with the picture spanning y 50 to 150. Rotate left moves
		// the blue right half to the top.
		PreviewActivity activity = open(Pictures.jpeg("photo.jpg", 200, 100, 1), 0);
		click(activity, R.id.buttonRotateLeft);
		assertTrue(near(shown(activity).getPixel(100, 40), Color.BLUE));
		click(activity, R.id.buttonSave);
		// The save writes the turned square, not the original.
		assertTrue(near(BitmapFactory.decodeFile(saved.getPath()).getPixel(100, 40), Color.BLUE));

		// Turning right undoes the left turn. The action bar's Rotate item then turns right once
		// more, putting red on top.
		click(activity, R.id.buttonRotateRight);
		assertTrue(near(shown(activity).getPixel(40, 100), Color.RED));
		assertTrue(Pictures.clickAction(activity, "Rotate"));
		assertTrue(near(shown(activity).getPixel(100, 40), Color.RED));
		click(activity, R.id.buttonSave);
		assertTrue(near(BitmapFactory.decodeFile(saved.getPath()).getPixel(100, 40), Color.RED));
	}

	@Test
	public void pickedSwatchBecomesTheBorderOnClose() throws Exception {
		PreviewActivity activity = open(Pictures.jpeg("photo.jpg", 200, 100, 1), 0);
		assertTrue(Pictures.clickAction(activity, "Color"));
		assertTrue(activity.pw.isShowing());
		GridView colors = (GridView) activity.pw.getContentView().findViewById(R.id.colors);
		// Item 1 is black, after white at 0. Picking it stores it in the swatch preference at
		// once, but the border changes only when the popup closes.
		colors.performItemClick(null, 1, 1);
		assertEquals(Color.BLACK, PreferenceManager.getDefaultSharedPreferences(context).getInt("swatch", 0));
		activity.pw.getContentView().findViewById(R.id.close_button).performClick();
		// y 20 is above the picture's span of 50 to 150, so it is border.
		assertEquals(Color.BLACK, shown(activity).getPixel(100, 20));
	}

	@Test
	public void colourPopupAppliesOnlyOnCloseAndGoesFirstOnBack() throws Exception {
		PreviewActivity activity = open(Pictures.jpeg("photo.jpg", 200, 100, 1), 0);
		Pictures.clickAction(activity, "Color");
		((GridView) activity.pw.getContentView().findViewById(R.id.colors)).performItemClick(null, 1, 1);
		// Dismissing the popup directly skips the close button, so the border stays the default
		// white.
		activity.pw.dismiss();
		assertEquals(Color.WHITE, shown(activity).getPixel(100, 20));

		Pictures.clickAction(activity, "Color");
		activity.pw.getContentView().findViewById(R.id.colorDialogButton).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's seek bars are taken in layout order as red, green and blue, giving
		// 0xFF0080FF.
		List<SeekBar> channels = Pictures.find(dialog.getWindow().getDecorView(), SeekBar.class, new ArrayList<SeekBar>());
		channels.get(0).setProgress(0);
		channels.get(1).setProgress(0x80);
		channels.get(2).setProgress(0xFF);
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		// addColorButton puts the chosen colour first in pref_swatches.
		activity.pw.getContentView().findViewById(R.id.addColorButton).performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_swatches", "")
				.startsWith(0xFF0080FF + "|"));
		activity.pw.getContentView().findViewById(R.id.close_button).performClick();
		assertEquals(0xFF0080FF, shown(activity).getPixel(100, 20));

		Pictures.clickAction(activity, "Color");
		// The first back only closes the open popup; the second one finishes the activity.
		activity.onBackPressed();
		assertFalse(activity.pw.isShowing());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void borderSettingAddsFourPercentAroundWideAndTallPictures() throws Exception {
		// The border is 4% of the long side: 8 of 200, giving 208 with 4 pixels at each end. The
		// 100 short side is centred at 54 to 154, so 52 is border and 56 is picture.
		setPreference("pref_no_border", false);
		Bitmap wide = shown(open(Pictures.jpeg("wide.jpg", 200, 100, 1), 0));
		assertEquals(208, wide.getWidth());
		assertEquals(Color.WHITE, wide.getPixel(2, 100));
		assertTrue(near(wide.getPixel(6, 100), Color.RED));
		assertEquals(Color.WHITE, wide.getPixel(50, 52));
		assertTrue(near(wide.getPixel(50, 56), Color.RED));

		Bitmap tall = shown(open(Pictures.jpeg("tall.jpg", 100, 200, 1), 0));
		assertEquals(208, tall.getHeight());
		assertEquals(Color.WHITE, tall.getPixel(60, 2));
		assertTrue(near(tall.getPixel(60, 6), Color.RED));
		assertEquals(Color.WHITE, tall.getPixel(52, 100));
		assertTrue(near(tall.getPixel(56, 100), Color.RED));
	}

	@Test
	public void saveWritesTheSquareWithTheOriginalsExif() throws Exception {
		// With EXIF tag 6 and a 90 degree extra, the saved file holds the turned square.
		PreviewActivity activity = open(Pictures.jpeg("photo.jpg", 200, 100, 6), 90);
		assertTrue(Pictures.clickAction(activity, "Save"));
		assertEquals("Saved image to " + saved.getParent() + "/photo.jpg", ShadowToast.getTextOfLatestToast());
		Bitmap file = BitmapFactory.decodeFile(saved.getPath());
		assertEquals(200, file.getWidth());
		assertEquals(200, file.getHeight());
		assertTrue(near(file.getPixel(100, 40), Color.RED));
		ExifInterface exif = new ExifInterface(saved.getPath());
		// The saved orientation tag is 1, since the pixels are already turned, while the make is
		// carried over from the original.
		assertEquals("1", exif.getAttribute(ExifInterface.TAG_ORIENTATION));
		assertEquals("TestMaker", exif.getAttribute(ExifInterface.TAG_MAKE));

		// A PNG with a text chunk also saves, under its own name.
		activity = open(Pictures.png("shot.png", 200, 100), 0);
		click(activity, R.id.buttonSave);
		assertEquals("Saved image to " + saved.getParent() + "/shot.png", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveSizeFollowsQualityAndCompatibilityMode() throws Exception {
		PreviewActivity activity = open(Pictures.jpeg("photo.jpg", 2000, 1000, 1), 0);
		// Each case gives the quality, the compatibility mode and the expected side of the saved
		// square, all below the full square's 2000.
		Object[][] cases = { { "High", false, 1254 }, { "Low", false, 783 }, { "High", true, 1024 } };
		for (Object[] c : cases) {
			// One activity saves three times, so the preferences take effect at each save, not at
			// load.
			setPreference("pref_quality", c[0]);
			setPreference("pref_compat", c[1]);
			click(activity, R.id.buttonSave);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Reads only the size, without decoding pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(saved.getPath(), options);
			assertEquals(c[2], options.outWidth);
			assertEquals(c[2], options.outHeight);
		}
	}

	@Test
	public void saveOfAnUnreadableOriginalToastsWhy() throws Exception {
		File photo = Pictures.jpeg("photo.jpg", 200, 100, 1);
		PreviewActivity activity = open(photo, 0);
		// The file is deleted after the load, so the save's fresh read from disk fails and nothing
		// is written.
		photo.delete();
		click(activity, R.id.buttonSave);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved image failed. Error loading file "));
		assertFalse(saved.exists());
	}

	@Test
	@Config(shadows = Scanner.class)
	public void shareSendsTheSavedFileThroughAChooserOrDirectly() throws Exception {
		File photo = Pictures.jpeg("photo.jpg", 200, 100, 1);
		PreviewActivity activity = open(photo, 0);
		click(activity, R.id.buttonShare);
		// Without Instagram installed, sharing goes through a chooser wrapping an image/jpeg send
		// of the saved file.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(saved.exists());

		PackageInfo instagram = new PackageInfo();
		instagram.packageName = "com.instagram.android";
		// With com.instagram.android installed, Share becomes a menu whose Instagram item sends
		// straight to that package.
		shadowOf(context.getPackageManager()).installPackage(instagram);
		activity = open(photo, 0);
		assertTrue(Pictures.clickAction(activity, "Share"));
		assertTrue(Pictures.clickAction(activity, "Instagram"));
		Intent direct = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.instagram.android", direct.getComponent().getPackageName());
		assertEquals(Uri.fromFile(saved), direct.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void upReturnsToTheMainScreen() throws Exception {
		PreviewActivity activity = open(Pictures.jpeg("photo.jpg", 200, 100, 1), 0);
		View home = activity.getWindow().getDecorView().findViewById(android.R.id.home);
		// The action bar's up button holds the home view.
		((View) home.getParent().getParent()).performClick();
		Intent main = shadowOf(activity).getNextStartedActivity();
		assertEquals(SquareItActivity.class.getName(), main.getComponent().getClassName());
		// Comparing getFlags with assertEquals means exactly these two flags and no others.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, main.getFlags());
	}

	@Test
	public void recreationKeepsTheModelAndTheProgressDialog() throws Exception {
		List<Runnable> pending = new ArrayList<Runnable>();
		// The load task is held instead of run, so the load stays pending across recreate.
		ShadowPausedAsyncTask.overrideExecutor(pending::add);
		ActivityController<PreviewActivity> controller = controller(Pictures.jpeg("photo.jpg", 200, 100, 1), 0).setup();
		PreviewModel model = controller.get().model;
		controller.recreate();
		// The model outlives the recreated activity, and the new activity shows the pending load's
		// progress dialog.
		assertSame(model, controller.get().model);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// Runs the one held load; idle() delivers its result to the current activity.
		pending.remove(0).run();
		idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertSame(model.newBitmap, shown(controller.get()));
		controller.recreate();
		// A second recreate shows the model's same bitmap object.
		assertSame(model.newBitmap, shown(controller.get()));

		controller.pause().stop().destroy();
		// Destroying outside a recreate clears both bitmaps from the model.
		assertTrue(model.newBitmap == null && model.bitmap == null);

		// Closed while it loads: the load still ends without its dialog.
		controller(Pictures.jpeg("photo.jpg", 200, 100, 1), 0).setup().pause().stop().destroy();
		// The first load was already taken, so this runs the second activity's load.
		pending.remove(0).run();
		idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
