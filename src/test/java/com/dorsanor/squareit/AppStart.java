/*
 * Builds whichever activity the package manager's launch intent names and draws its window. When
 * an image path is given, it drives the pick through the main screen's shadow so the preview opens
 * on that file. AsyncTasks run in place and the main looper is drained before the second drawing,
 * so the preview's loaded square is on screen.
 */
package com.dorsanor.squareit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app's start under Robolectric, its host here; the README's start command runs it, the test
 * command does not. It starts the manifest's launcher activity and writes target/main.png; given
 * -Dimage=PATH it answers the picker with that file and writes the preview to target/preview.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		// Each execute runs the background work on this thread, but the result still arrives
		// through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.dorsanor.squareit");
		Activity main = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		writeScreen(main, "target/main.png");

		String image = System.getProperty("image");
		if (image != null && !image.isEmpty()) {
			main.findViewById(R.id.buttonSelectImage).performClick();
			Intent picker = shadowOf(main).getNextStartedActivity();
			shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
					new Intent().setData(Uri.fromFile(new File(image).getAbsoluteFile())));
			// Robolectric only records the preview intent the main screen starts, so the preview
			// is built here from that intent.
			Intent preview = shadowOf(main).getNextStartedActivity();
			Activity activity = Robolectric.buildActivity(PreviewActivity.class, preview).setup().get();
			// Delivers the load's posted result, so the square is shown before it is drawn.
			shadowOf(Looper.getMainLooper()).idle();
			writeScreen(activity, "target/preview.png");
		}
	}

	private static void writeScreen(Activity activity, String path) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// createBitmap throws on a zero width or height, so this needs the laid-out window that
		// setup() gives.
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		// FileOutputStream creates no parent directories, so target must already exist.
		FileOutputStream out = new FileOutputStream(path);
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Wrote " + new File(path).getAbsolutePath());
	}
}
