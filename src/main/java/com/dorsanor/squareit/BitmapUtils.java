/*
 * Resolves an image Uri to a file path and a rotation in degrees. For content Uris it queries the
 * media store and reads the data and orientation columns of the first row. For file Uris it uses
 * the Uri's path directly and reads the EXIF orientation tag. Any other scheme returns a
 * BitmapInfo with a null path and orientation 0.
 */
package com.dorsanor.squareit;

import android.app.Activity;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public final class BitmapUtils {
	public static BitmapInfo getRealPathFromURI(Activity activity, Uri contentUri) {
		BitmapInfo bInfo = new BitmapInfo();
		String s = contentUri.getScheme();		
		
		if(s.compareTo("content") == 0) {
			String[] proj = { MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION }; 

			Cursor cursor = activity.getContentResolver().query(contentUri, proj, null, null, null);
			if(cursor != null) {
				try {
					int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					int column_orientation_index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);				
					// An empty result leaves Path null, so callers must check it.
					if (cursor.moveToFirst()) {
						if(column_index != -1)
							bInfo.Path = cursor.getString(column_index);
						if(column_orientation_index != -1)
							bInfo.Orientation = cursor.getInt(column_orientation_index);
					}
				}
				finally {
					if(cursor != null) 
						cursor.close();
				}				
			}
		}
		else if(contentUri.getScheme().compareTo("file") == 0) {
			File f = new File(contentUri.getPath());
			bInfo.Path = f.getAbsolutePath();				
						
			try {							
				ExifInterface exif = new ExifInterface(bInfo.Path);
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
	
				// Only the three pure rotations map to nonzero degrees; mirrored or undefined EXIF
				// values count as upright.
				switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						bInfo.Orientation = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						bInfo.Orientation = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						bInfo.Orientation = 270;
						break;
					case ExifInterface.ORIENTATION_NORMAL:
						bInfo.Orientation = 0;
						break;
					default:
						bInfo.Orientation = 0;
						break;
				}
			}
			catch(Throwable e) {
				Log.e("MyLog", e.toString());
			}
		}
		
		return bInfo;			
	}	
}
