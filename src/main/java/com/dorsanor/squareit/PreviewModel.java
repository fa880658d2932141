/*
 * Plain holder for one preview: file name and source path, two bitmaps, an icon, a rotation, a
 * colour that defaults to black, and a size.
 */
package com.dorsanor.squareit;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

public class PreviewModel
{
	public String fileName = "";
	public String originalFilePath;
	public Bitmap bitmap = null;
	public Bitmap newBitmap;
	
	public Drawable itgIcon;
	
	public int orientation;	
	public int color = Color.BLACK;
	
	public int width, height;
}
