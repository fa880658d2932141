package com.lightbox.android.photoprocessing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/**
 * Stand-in for the native PhotoProcessing library, which no registry serves: the three calls
 * PreviewActivity makes, done in Java with the platform's decoder.
 */
public class PhotoProcessing {
	private static Bitmap loadedBitmap;

	/**
	 * Decodes the JPEG scaled down so that it holds at most maxPixels pixels; filterPhoto hands
	 * it back.
	 */
	public static void nativeLoadResizedJpegBitmap(byte[] data, int length, int maxPixels) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, length, options);
		int width = options.outWidth;
		int height = options.outHeight;
		double ratio = Math.min(1, Math.sqrt((double) maxPixels / ((double) width * height)));

		// Decodes at the largest power-of-two step that stays above the target, then scales exactly.
		options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (ratio * options.inSampleSize * 2 <= 1) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, length, options);
		loadedBitmap = Bitmap.createScaledBitmap(bitmap, (int) (width * ratio), (int) (height * ratio), true);
		if (loadedBitmap != bitmap) {
			bitmap.recycle();
		}
	}

	/**
	 * Filter 0 is the unchanged picture: the loaded one is handed back.
	 */
	public static Bitmap filterPhoto(Bitmap bitmap, int position) {
		// In this stub both arguments are ignored and every position gives the loaded picture,
		// whereas the library applies the numbered filter.
		return loadedBitmap;
	}

	public static Bitmap rotate(Bitmap bitmap, int angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}
}
