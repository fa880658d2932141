package com.dorsanor.squareit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.internal.view.menu.ActionMenuItemView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import org.robolectric.RuntimeEnvironment;

/** Test pictures and the few steps the tests share. */
final class Pictures {
	/** A JPEG, red on its left half and blue on its right, with an EXIF orientation and make. */
	static File jpeg(String name, int width, int height, int exifOrientation) throws Exception {
		// Red left and blue right, so tests can tell from pixel colours how the picture was
		// turned.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLUE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		canvas.drawRect(0, 0, width / 2, height, red);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		// The EXIF tags are written after compressing, so the file's orientation and make come
		// only from here.
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
		exif.setAttribute(ExifInterface.TAG_MAKE, "TestMaker");
		exif.saveAttributes();
		return file;
	}

	/** A red PNG with a text chunk, as screenshots and image editors write. */
	static File png(String name, int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		byte[] bytes = png.toByteArray();
		// Chunk type, keyword, NUL separator and text; the CRC covers all of these, as PNG
		// requires.
		byte[] chunk = "tEXtSoftware\0TestEditor".getBytes("ISO-8859-1");
		CRC32 crc = new CRC32();
		crc.update(chunk);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		// The text chunk follows the 8-byte signature and the 25-byte header chunk.
		out.write(bytes, 0, 33);
		// The length field counts the data only, so it leaves out the 4 type bytes; with it and
		// the CRC the chunk grows by 8.
		out.write(ByteBuffer.allocate(chunk.length + 8).putInt(chunk.length - 4).put(chunk).putInt((int) crc.getValue()).array());
		out.write(bytes, 33, bytes.length - 33);
		out.close();
		return file;
	}

	/** Whether a JPEG's pixel is the expected colour, within its compression loss. */
	static boolean near(int color, int expected) {
		// Each channel may differ by up to 39, because JPEG blurs colours, mostly near the red and
		// blue edge.
		return Math.abs(Color.red(color) - Color.red(expected)) < 40 && Math.abs(Color.green(color) - Color.green(expected)) < 40
				&& Math.abs(Color.blue(color) - Color.blue(expected)) < 40;
	}

	/**
	 * Depth-first, root before its children; adds matches to found and returns that same list.
	 */
	static <T extends View> List<T> find(View root, Class<T> type, List<T> found) {
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				find(((ViewGroup) root).getChildAt(i), type, found);
			}
		}
		return found;
	}

	/** Clicks the shown action bar item with this title; false when there is none. */
	static boolean clickAction(Activity activity, String title) {
		// Idles first so the action bar has built its item views.
		shadowOf(Looper.getMainLooper()).idle();
		for (ActionMenuItemView item : find(activity.getWindow().getDecorView(), ActionMenuItemView.class,
				new ArrayList<ActionMenuItemView>())) {
			if (title.equals(String.valueOf(item.getItemData().getTitle()))) {
				item.performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return true;
			}
		}
		return false;
	}

	/** The square that a preview shows. */
	static Bitmap shown(Activity activity) {
		// Assumes the view holds a BitmapDrawable; any other drawable, or none, throws.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView1)).getDrawable()).getBitmap();
	}

	/** Stands in for Android's media store: answers one row of the columns the test sets. */
	public static class MediaStore extends ContentProvider {
		/**
		 * Static so each test sets the row before a query; the URI, projection and selection are
		 * ignored.
		 */
		static String[] columns;
		static Object[] values;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// columns and values must be the same length, or addRow throws.
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(values);
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
