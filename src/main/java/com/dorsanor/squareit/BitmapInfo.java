/*
 * Mutable record of an image's file path, pixel size, rotation in degrees and a scale value.
 */
package com.dorsanor.squareit;

public final class BitmapInfo {
	public String Path;
	public int Width;
	public int Height;
	public int Orientation;	
	public int Scale;
	
	public BitmapInfo() {
		super();
	}
	
	public BitmapInfo(int width, int height) {
		this.Width = width;
		this.Height = height;
	}
}
