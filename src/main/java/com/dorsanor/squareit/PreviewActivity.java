/*
 * Shows a picked photo centred on a square coloured canvas, lets the user turn it and choose the
 * fill colour, and saves or shares a larger square JPEG built from the original file. onCreate
 * takes the path and orientation from a send intent or from extras and decodes a screen-sized copy
 * in the background. It keeps bitmaps, orientation and colour in a PreviewModel stored in a data
 * slot, so a recreated activity reuses the model instead of decoding again. Rotations and colour
 * changes redraw the preview through createBorder. Saving re-reads the original file at the
 * quality preference's resolution, adds the border, writes it under dirname, copies EXIF without
 * orientation and sets orientation to normal.
 */
package com.dorsanor.squareit;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dorsanor.app.ActionBarActivity;
import com.dorsanor.app.BuildConfigs;
import com.dorsanor.app.FileUtils;
import com.dorsanor.app.Units;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lightbox.android.photoprocessing.PhotoProcessing;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class PreviewActivity
		extends ActionBarActivity<PreviewActivity> {
	
	/**
	 * Starts at 1024 but onCreate overwrites it with the screen width before any decode, so
	 * decodeFile aims the preview at the display width. It is static, so every instance shares the
	 * last value set.
	 */
	private static int IMAGE_MAX_SIZE = 1024;
	/**
	 * Shared by the UI thread and the background tasks; model.bitmap is the upright preview,
	 * model.newBitmap the bordered square shown in imageView1.
	 */
	PreviewModel model;
	/**
	 * Ends with a slash, so file names are appended directly to form output paths.
	 */
	String dirname;
	/**
	 * Colour popup; null until the Color item is first chosen and again after onDestroy.
	 */
	ChooseColorPopupWindow pw;
	/**
	 * Set by saveImageToFile when loading fails and read by the save and share tasks for their
	 * failure toast.
	 */
	String errorMessage;
	 /**
	  * Same steps as rotateRight with a -90 turn, written inline.
	  */
	 View.OnClickListener rotateLeftImageListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>(){
				@Override
				protected Object doInBackground(Object... params) {
					// The rotation runs off the UI thread. The view is only updated in
					// onPostExecute, once model.newBitmap has been redrawn. A picture that could
					// not be loaded has nothing to turn.
					if (model.bitmap == null) {
						return null;
					}
					Matrix matrix = new Matrix();
					matrix.postRotate(-90);
					Bitmap tmpBitmap = Bitmap.createBitmap(model.bitmap, 0, 0,
							model.bitmap.getWidth(), model.bitmap.getHeight(), matrix, true);
					// The rotated copy is a new bitmap, so the old one can be freed once it has
					// been replaced.
					model.bitmap.recycle();
					model.bitmap = tmpBitmap;
					// Keeps model.orientation in 0, 90, 180 or 270, turned back by 90, so that the
					// saved file is rotated the same way as the preview.
					model.orientation = (model.orientation + 270) % 360;
					// Redraws the square so the turned picture replaces the old one.
					createBorder();
					return null;
				}
				
				@Override
				protected void onPostExecute(Object result) {
					// onPostExecute runs on the UI thread, the only place the view may be touched.
					ImageView image = (ImageView) $a().findViewById(R.id.imageView1);
					image.setImageBitmap(model.newBitmap);			
				}

			};
			task.execute((Object) null);
		}
	};
	
	View.OnClickListener rotateRightImageListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			rotateRight();
		}
	};
	
	View.OnClickListener shareImageListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			shareImage();			
		}
	};
	
	View.OnClickListener saveImageListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			saveImage();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Before Ice Cream Sandwich the action bar gets a tiled striped background.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			BitmapDrawable bg = (BitmapDrawable) getResources().getDrawable(R.drawable.bg_striped);
			bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			getSupportActionBar().setBackgroundDrawable(bg);
		}
		
		//set handler
		((Button) findViewById(R.id.buttonSave)).setOnClickListener(saveImageListener);
		((Button) findViewById(R.id.buttonShare)).setOnClickListener(shareImageListener);
		((ImageButton) findViewById(R.id.buttonRotateLeft)).setOnClickListener(rotateLeftImageListener);
		((ImageButton) findViewById(R.id.buttonRotateRight)).setOnClickListener(rotateRightImageListener);
		
		dirname = Environment.getExternalStorageDirectory() + "/SquareIt/";
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Preview decodes target the screen width in pixels.
		IMAGE_MAX_SIZE = metrics.widthPixels;
				
		//load model
		model = (PreviewModel)$ac().getDataSlot("model");
		if (model == null) {
			model = new PreviewModel();
			$ac().setDataSlot("model", model);				
			
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			model.color = sharedPref.getInt("swatch", Color.WHITE);
			
			// The model is new, so both bitmaps are null and this only clears imageView1.
			dispose();
			
			String pathTmp = null;
			BitmapInfo bInfoTmp = null;

			Intent intent = getIntent();
			String action = intent.getAction();
			String type = intent.getType();
			// A send intent with an image type gives a content URI to resolve; any other start
			// carries the path and orientation as extras.
			if (Intent.ACTION_SEND.equals(action) && type != null) {
				if (type.startsWith("image/")) {
					Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
					if (imageUri != null) {
						bInfoTmp = BitmapUtils.getRealPathFromURI(this, imageUri);
						pathTmp = bInfoTmp.Path;
					}
				}
			} else {
				bInfoTmp = new BitmapInfo();
				pathTmp = intent.getStringExtra("file_path");
				// With no extra the picture is taken as already upright.
				bInfoTmp.Orientation = intent.getIntExtra("file_orientation", 0);
			}

			// Final copies so the anonymous task can read them.
			final String path = pathTmp;
			final BitmapInfo bInfo = bInfoTmp;

			if (path != null) {
				model.originalFilePath = path;
				
				$ac().showProgressDialog("Loading. Please wait...");
				// Set before the decode so later rotations and saves start from the file's own
				// orientation.
				model.orientation = bInfo.Orientation;
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... arg0) {
						BitmapInfo bmpInfo = new BitmapInfo();
						File f = new File(path);
						model.fileName = f.getName();
						// decodeFile returns null on an IOException; bmpInfo gets the file's full
						// dimensions, not the decoded ones.
						model.bitmap = decodeFile(f, bmpInfo);
						model.height = bmpInfo.Height;
						model.width = bmpInfo.Width;
						// Turns the preview upright once so every later rotation works on an
						// upright image.
						if (bInfo.Orientation > 0 && model.bitmap != null) {
							Matrix matrix = new Matrix();
							matrix.postRotate(bInfo.Orientation);
							Bitmap tmpBitmap = Bitmap.createBitmap(model.bitmap,
									0, 0, model.bitmap.getWidth(),
									model.bitmap.getHeight(), matrix, true);
							model.bitmap.recycle();
							model.bitmap = tmpBitmap;
						}

						Log.d("squareit", "load bitmap");
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						File sddir = new File(dirname);
						// mkdirs also returns false when the folder already exists, so only a
						// missing folder counts as an error.
						if (!sddir.mkdirs()) {
							if (!sddir.exists()) {
								Toast.makeText($a(),
										"Folder error", Toast.LENGTH_SHORT)
										.show();
								return;
							}
						}
						try {
							// If the decode failed, model.bitmap is null, createBorder throws, and
							// this catch shows the failure toast.
							createBorder();
							ImageView image = (ImageView) $a().findViewById(R.id.imageView1);
							image.setImageBitmap(model.newBitmap);
						} catch (Exception e) {
							Log.e("squareit", e.toString(), e);
							Toast.makeText($a(), "Load image failed. ", Toast.LENGTH_SHORT).show();
						}

						try {
							// The Instagram icon is loaded only if that package is installed; a
							// non-null icon makes Share open the two-choice action mode.
							ApplicationInfo itginfo = getPackageManager()
									.getApplicationInfo(
											"com.instagram.android",
											PackageManager.GET_META_DATA);
							$a().model.itgIcon = itginfo
									.loadIcon(getPackageManager());
						} catch (PackageManager.NameNotFoundException e) {
							// Instagram app not installed
						}
						// Ends the dialog and the task flag set when the load started.
						$ac().dismissProgressDialog();
						$ac().setTaskOnGoing(false);
						Log.d("squareit", "update view");

						AdView adView = (AdView) findViewById(R.id.adView);
						AdRequest adRequest;
						// Debug builds register the emulator and a test device so test ads are
						// served.
						if (BuildConfigs.debugMode()) {
							adRequest = new AdRequest.Builder()
							.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
							.addTestDevice("TEST_DEVICE_ID")
							.build();
						} else {
							adRequest = new AdRequest.Builder()
							.build();
						}
						adView.loadAd(adRequest);
					}
				};
				task.execute((Void[])null);
				
				// Runs after execute but before onPostExecute, which always comes later on the UI
				// thread, so the flag is set before it is cleared.
				$ac().setTaskOnGoing(true);
				$ac().setOnGoingTaskName("load_picture");
				
			} else {
				Toast.makeText(this,
						"Load image failed. ", Toast.LENGTH_SHORT)
						.show();
			}

		} else {
			// A restored activity only needs the existing bordered bitmap put back into the new
			// view.
			model = (PreviewModel)$ac().getDataSlot("model");
			ImageView image = (ImageView) $a().findViewById(R.id.imageView1);
			image.setImageBitmap(model.newBitmap);		
			Log.d("squareit", "restore view");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The four items are recognised by their titles in onOptionsItemSelected, so the strings
		// must match there.
		menu.add("Rotate").setIcon(R.drawable.ic_rotate_right)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add("Color").setIcon(R.drawable.ic_bucket)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		menu.add("Save").setIcon(R.drawable.ic_save)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add("Share").setIcon(R.drawable.ic_share)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are dispatched by title text, not by id.
		String title = item.getTitle().toString();
		if ("Rotate".equals(title)) {			
			rotateRight();
		} else if ("Color".equals(title)) {
			LayoutInflater inflater = (LayoutInflater) $a()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(R.layout.color_picker_window, null);
			GridView gridview = (GridView) layout.findViewById(R.id.colors);
			float density = getResources().getDisplayMetrics().density;
			// The popup is 300 by 180 density-independent pixels, converted to pixels for this
			// screen.
			pw = new ChooseColorPopupWindow(
					layout,Units.toPx(300, density), Units.toPx(180, density), true, model.color);		
	
			pw.setOutsideTouchable(true);
			pw.setFocusable(false);
			// PopupWindow needs a background drawable for outside touches to dismiss it on older
			// platform versions.
			pw.setBackgroundDrawable(new BitmapDrawable());
			
			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	            	// Grid items are the colours themselves, as Integer values.
	            	int color = (Integer)parent.getItemAtPosition(position);
	            	View swatch = layout.findViewById(R.id.swatch);
	    			swatch.setBackgroundColor(color);
	    			pw.setColor(color);
	    			
	    			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(PreviewActivity.this);
	    			SharedPreferences.Editor editor = sharedPref.edit();
	    			editor.putInt("swatch", color);
	    			// The pick is written right away, so it becomes the start colour next time
	    			// even if the popup is not confirmed.
	    			editor.commit();
	            }
	        });
			pw.setOnDismissListener(new PopupWindow.OnDismissListener() {				
				@Override
				public void onDismiss() {
					// The border is redrawn only when the popup was closed with its OK state and a
					// picture is loaded. Colour picks are still saved to preferences immediately.
					if (pw.isOk() && model.bitmap != null) {
						model.color = pw.getColor();
						createBorder();
						ImageView image = (ImageView) findViewById(R.id.imageView1);
						image.setImageBitmap(model.newBitmap);	
					}
				}
			});
			pw.setAnimationStyle(R.style.AnimationPopup);
			pw.showAtLocation($a().findViewById(R.id.preview), Gravity.BOTTOM, 0, 0);
		} else if ("Save".equals(title)) {
			saveImage();
		} else if ("Share".equals(title)) {
			// With Instagram installed the user chooses between it and the generic chooser;
			// otherwise the chooser opens directly.
			if ($a().model.itgIcon != null) {
				startActionMode(new ActionModeOfSharing());					
			} else {
				shareImage();
			}
		}

		// Items added by title have no home id, so after their action above they fall to the
		// default and return the superclass result.
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up returns to SquareItActivity, clearing activities above it.
			Intent intent = new Intent(this, SquareItActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Contextual bar shown by Share when Instagram is installed, offering Instagram or the generic
	 * chooser by title.
	 */
	private final class ActionModeOfSharing implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			menu.add("Instagram").setIcon(
					$a().model.itgIcon)
					.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add("SHARE").setIcon(R.drawable.ic_share)
					.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS
									| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false; // Return false if nothing is done
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// The bar is closed before sharing starts.
			mode.finish(); // Action picked, so close the CAB
			String title = item.getTitle().toString();
			if ("Instagram".equals(title)) {
				shareImage(true);	
			} else if ("SHARE".equals(title)) {
				shareImage();
			}

			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
		}
	}
	

	/**
	 * Fills model.newBitmap with a square whose side is the longer side of model.bitmap plus 4% of
	 * it, and centres the picture on it. Example: 1000x600 with a border gives border 40, side
	 * 1040, x = 20, y = 520 - 300 = 220; with no border, side 1000, x = 0, y = 200.
	 */
	private void createBorder() {
		int maxWidth = model.bitmap.getWidth();
		if (model.bitmap.getHeight() > maxWidth) {
			maxWidth = model.bitmap.getHeight();
		}
		int borderWidth = maxWidth * 4 / 100;

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to true, so there is no border unless the preference is turned off.
		boolean pref_no_border = sharedPref.getBoolean("pref_no_border", true);
		if (pref_no_border) {
			borderWidth = 0;
		}
		int newWidth = maxWidth + borderWidth;

		// Allocated once and drawn over afterwards; a 90-degree turn keeps the longer side, so the
		// size still fits.
		if (model.newBitmap == null) {
			model.newBitmap = Bitmap.createBitmap(newWidth, newWidth,
					Bitmap.Config.ARGB_8888);
		}

		int x = 0;
		int y = 0;
		if (model.bitmap.getWidth() > model.bitmap.getHeight()) {
			if (borderWidth != 0) {
				x = borderWidth / 2;
			}
			y = newWidth / 2 - model.bitmap.getHeight() / 2;
		} else {
			if (borderWidth != 0) {
				y = borderWidth / 2;
			}
			x = newWidth / 2 - model.bitmap.getWidth() / 2;
		}
		
		Canvas canvas = new Canvas(model.newBitmap);
		// Painting the whole canvas first erases the previous picture before the new one is drawn.
		canvas.drawColor(model.color);
		canvas.drawBitmap(model.bitmap, x, y, null);
	}

	/**
	 * Unlike createBorder, the caller picks the final square size, and the border is whatever
	 * space the bitmap leaves. Example: newWidth = 1000 with a 960-pixel long side gives a
	 * 40-pixel border and an offset of 20.
	 */
	private Bitmap createBorderBySquareSize(Bitmap bmp, int newWidth) {
		int maxWidth = Math.max(bmp.getWidth(), bmp.getHeight());
		int borderWidth = newWidth - maxWidth;
		// Each call allocates a new square; the caller owns it and must recycle it.
		Bitmap nbmp = Bitmap.createBitmap(newWidth, newWidth, Bitmap.Config.ARGB_8888);
		int x, y;
		if (bmp.getWidth() > bmp.getHeight()) {
			x = borderWidth / 2;
			y = newWidth / 2 - bmp.getHeight() / 2;
		} else {
			y = borderWidth / 2;
			x = newWidth / 2 - bmp.getWidth() / 2;
		}
		Canvas canvas = new Canvas(nbmp);
		canvas.drawColor(model.color);
		canvas.drawBitmap(bmp, x, y, null);
		return nbmp;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ImageView image = (ImageView) findViewById(R.id.imageView1);
		image.setImageBitmap(null);
		if (pw != null) {
			pw.dismiss();
			pw = null;
		}
	}
	
	private void dispose() {
		// The view is cleared first so it never draws a recycled bitmap.
		ImageView image = (ImageView) findViewById(R.id.imageView1);
		image.setImageBitmap(null);
		if (model.newBitmap != null) {
			model.newBitmap.recycle();
			model.newBitmap = null;
		}
		if (model.bitmap != null) {
			model.bitmap.recycle();
			model.bitmap = null;
			Log.d("squareit", "null bitmap");
		}
	}
	
	/**
	 * Builds a square exactly imageResolution wide from the original file and writes it at JPEG
	 * quality 100. Any Throwable is logged and turns into false, and the finally block recycles
	 * whatever bitmap is still alive.
	 */
	private boolean trySaveImage(int imageResolution) {
		boolean success = true;
		Bitmap b = null;
		Bitmap nb = null;

		try {
			// Loading at 96% of the target leaves about 4% for the border added by
			// createBorderBySquareSize. Example: 1000 gives 960.
			b = tryLoadBitmap(model.originalFilePath, (int) (imageResolution * 0.96));  
			nb = createBorderBySquareSize(b, imageResolution);
			// The loaded picture is freed as soon as it has been drawn onto the square.
			b.recycle();
			FileOutputStream fos = new FileOutputStream(dirname
					+ model.fileName);
			try {
				nb.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				nb.recycle();
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException ex) {
			Log.e("squareit", ex.getMessage(), ex);
			success = false;
		} catch (IOException ex) {
			Log.e("squareit", ex.getMessage(), ex);
			success = false;
		} catch (Throwable ex) {
			Log.e("squareit", ex.getMessage(), ex);
			success = false;
		} finally {
			try {
				if (b != null && !b.isRecycled()) {
					b.recycle();
				}
			} catch (Exception ex) {
				Log.e("squareit", ex.getMessage(), ex);
			}
			try {
				if (nb != null && !nb.isRecycled()) {
					nb.recycle();
				}
			} catch (Exception ex) {
				Log.e("squareit", ex.getMessage(), ex);
			}
		}
		return success;
	}
	
	private boolean saveImageToFile() {
		// With no file loaded there is nothing to save, and the method reports success.
		if (model.fileName == null) {
			return true;
		}
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean compatMode = sharedPref.getBoolean("pref_compat", false);
		// The target sizes come from ImageResolution and the quality preference; targetHeight is
		// used only in the native path, to form a pixel budget.
		String quality = sharedPref.getString("pref_quality", "High");
		int targetWidth, targetHeight;
		if (quality.equals("High")) {
			targetWidth = ImageResolution.level4;
			targetHeight = 768;
		} else {
			targetWidth = ImageResolution.level6;
			targetHeight = 480;
		}

		Bitmap bmp = null;

		// The default path reads only the bounds, then either decodes through PhotoProcessing or
		// drops to the BitmapFactory path.
		if (!compatMode) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			try {
				InputStream in = new FileInputStream(model.originalFilePath);
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(in, null, options);
				in.close();
			} catch (Throwable ex) {
				Log.e("squareit", ex.getMessage(), ex);
				errorMessage = "Error loading file "
						+ dirname + model.fileName
						+ ". Please try Compatability mode and lower quality in settings.";
				return false;
			}

			int inWidth = options.outWidth;
			int inHeight = options.outHeight;
			
			// Both sides are checked against targetWidth; a picture that already fits needs no
			// reduction and goes to the simpler compat load.
			if (inWidth <= targetWidth && inHeight <= targetWidth) { 
				compatMode = true;
			} else {
				File jpegFile = new File(model.originalFilePath);
				try {
					byte[] jpegData = FileUtils.readFileToByteArray(jpegFile);
					// The native loader is given a pixel budget of width times height rather than
					// a side length.
					int pixels = targetWidth * targetHeight;
					PhotoProcessing.nativeLoadResizedJpegBitmap(jpegData, jpegData.length, pixels);
					bmp = PhotoProcessing.filterPhoto(null, 0);	
					if (model.orientation != 0) {
						// model.orientation holds the file's orientation plus the user's turns, so
						// the saved picture matches the preview.
						bmp = PhotoProcessing.rotate(bmp, model.orientation);
					}
				} catch (Throwable ex) {
					Log.e("squareit", ex.getMessage(), ex);
					// Any native failure falls back to the compat load instead of failing the
					// save.
					compatMode = true;
				}
			}
		}

		if (compatMode) {
			try {
				// tryLoadBitmap scales the longer side to targetWidth and applies
				// model.orientation itself.
				bmp = tryLoadBitmap(model.originalFilePath, targetWidth);
			} catch (Throwable ex) {
				this.errorMessage = "Error loading file "
						+ dirname + model.fileName
						+ ". Please try Compatability mode and lower quality in settings.";
				Log.e("squareit", ex.getMessage(), ex);
				return false;
			}
		}

		int bitmapWidth = bmp.getWidth();
		int bitmapHeight = bmp.getHeight();

		// If the bordered copy cannot be allocated, smaller copies are tried at 0.9, 0.8 and so
		// on, for at most 11 passes before returning false.
		float scaleRatio = 0.9f;
		int guard = 0;
		Bitmap newbmp = createBorderByBitmapSize(bmp);
		if (newbmp == null) {
			float percent = scaleRatio;
			// retry with a smaller copy until the bordered bitmap can be allocated
			while(newbmp == null) {
				if (guard > 10) {
					return false;
				}
				Log.d("squareit", "scaleDown");
				
				Bitmap tmpbmp = scaleDown(bmp, percent);
				if (tmpbmp != null) {
					Log.d("squareit", "scaleDown success");
					Log.d("squareit", "createBorderByBitmapSize");
					newbmp = createBorderByBitmapSize(tmpbmp);
					// The scaled copy is freed once it is drawn into the bordered one.
					tmpbmp.recycle();
				}
				percent -= 0.1f;
				guard++;
			}
		}
		
		try {
			bmp.recycle();
			FileOutputStream fos = new FileOutputStream(dirname
					+ model.fileName);
			try {
				// Written at JPEG quality 95, then the bitmap is freed before the stream closes.
				newbmp.compress(Bitmap.CompressFormat.JPEG, 95, fos);
				newbmp.recycle();
				fos.flush();
			} finally {
				fos.close();
			}
			
			//copy exif data except orientation
			File orgFile = new File(model.originalFilePath);
			File newFile = new File (dirname + model.fileName);
			copyExifData(orgFile, newFile);
			
			// The pixels are already turned, so the orientation tag is set to 1, the normal value,
			// and viewers do not turn them again.
			ExifInterface exif = new ExifInterface(dirname
					+ model.fileName);
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, "1");
			exif.saveAttributes();
					
		} catch (FileNotFoundException ex) {
			Log.e("squareit", ex.toString(), ex);
			return false;
		} catch (IOException ex) {
			Log.e("squareit", ex.toString(), ex);
			return false;
		} catch (Throwable ex) {
			Log.e("squareit", ex.toString(), ex);
			return false;
		}

		return true;
	}

	/**
	 * Decodes with a fixed sample size and turns the result by model.orientation. Failures are
	 * logged rather than thrown, and a failed decode gives null.
	 */
	private Bitmap loadWithSampleSize(String filename, int sampleSize) {
		Bitmap roughBitmap = null;
		try {
			InputStream in = new FileInputStream(filename);
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = sampleSize;
				roughBitmap = BitmapFactory.decodeStream(in, null, options);
				if (model.orientation != 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(model.orientation);
					Bitmap tmpBitmap = Bitmap.createBitmap(roughBitmap, 0, 0,
							roughBitmap.getWidth(), roughBitmap.getHeight(), matrix, true);
					roughBitmap.recycle();
					roughBitmap = tmpBitmap;
				}
			} finally {
				in.close();
			}
		} catch (Throwable ex) {
			Log.e("squareit", ex.getMessage(), ex);
		}
		
		return roughBitmap;

	}
	
	/**
	 * Same square layout as createBorder, but it allocates a new bitmap each call and catches
	 * every Throwable, so an allocation failure comes back as null. saveImageToFile relies on that
	 * null to start scaling down.
	 */
	private Bitmap createBorderByBitmapSize(Bitmap bmp) {
		Bitmap newBitmap = null;
		try {
			int maxWidth = bmp.getWidth();
			if (bmp.getHeight() > maxWidth) {
				maxWidth = bmp.getHeight();
			}

			int borderWidth = maxWidth * 4 / 100;

			SharedPreferences sharedPref = PreferenceManager
					.getDefaultSharedPreferences(this);
			boolean pref_no_border = sharedPref.getBoolean("pref_no_border", true);
			if (pref_no_border) {
				borderWidth = 0;
			}

			int newWidth = maxWidth + borderWidth;

			newBitmap = Bitmap.createBitmap(newWidth, newWidth,
					Bitmap.Config.ARGB_8888);
		
			int x = 0;
			int y = 0;
			if (bmp.getWidth() > bmp.getHeight()) {
				if (borderWidth != 0) {
					x = borderWidth / 2;
				}
				y = newWidth / 2 - bmp.getHeight() / 2;
			} else {
				if (borderWidth != 0) {
					y = borderWidth / 2;
				}
				x = newWidth / 2 - bmp.getWidth() / 2;
			}
			
			Canvas canvas = new Canvas(newBitmap);
			canvas.drawColor(model.color);
			canvas.drawBitmap(bmp, x, y, null);
		} catch(Throwable ex) {
			Log.e("squareit", ex.getMessage(), ex);
		}
		return newBitmap;
	}
	
	/**
	 * Returns a copy scaled by percent in both directions, or null on failure. Example: 2000x1500
	 * at 0.9 gives 1800x1350.
	 */
	private Bitmap scaleDown(Bitmap bmp, float percent) {
		Bitmap resizedBitmap = null;
		try {
			Matrix matrix = new Matrix();
			matrix.postScale(percent, percent);

			// resize the bit map
			resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
					bmp.getHeight(), matrix, true);
		} catch (Throwable ex) {
			Log.e("squareit", ex.getMessage(), ex);
		}
		return resizedBitmap;
	}
	
	/**
	 * Loads the file so its longer side equals targetSize, in three steps: read bounds, decode
	 * subsampled, then scale exactly and rotate in one matrix. Pictures already within targetSize
	 * are only rotated. Exceptions propagate, and callers catch Throwable.
	 */
	private Bitmap tryLoadBitmap(String filename, int targetSize) throws IOException {
		Bitmap resizedBitmap = null;
		try {
			InputStream in = new FileInputStream(filename);
			BitmapFactory.Options options = new BitmapFactory.Options();
			try {
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}

			int inWidth = options.outWidth;
			int inHeight = options.outHeight;
					
			boolean needScale = false;
			
			Bitmap roughBitmap = null;
			in = new FileInputStream(filename);
			try {
				options = new BitmapFactory.Options();
				if (inWidth > targetSize || inHeight > targetSize) {
					// A coarse subsampled decode before exact scaling. Example: for 4000x3000
					// at 1024, round(3.91) = 4 and round(2.93) = 3, so the sample size is 4, which
					// decodes to 1000x750. The matrix then scales by 1.024 to reach 1024x768.
					options.inSampleSize = Math.max(Math.round((float) inWidth / (float) targetSize), Math.round((float) inHeight / (float) targetSize));
					needScale = true;
				}
				
				roughBitmap = BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
			
			// The ratio uses the decoded bitmap's longer side, so the result's longer side comes
			// out at targetSize whatever the sample size was.
			int broaderSize = Math.max(roughBitmap.getWidth(), roughBitmap.getHeight());
			float exactRatio = (float)targetSize / (float)broaderSize;
			Matrix matrix = new Matrix();
			if (needScale) {			
				matrix.postScale(exactRatio, exactRatio);
			}
			
			if (model.orientation != 0) {
				matrix.postRotate(model.orientation);
			}
			
			resizedBitmap = Bitmap.createBitmap(roughBitmap,
					0, 0, roughBitmap.getWidth(), roughBitmap.getHeight(),
					matrix, true);
			// createBitmap can hand back the source itself when the matrix does nothing, so it is
			// freed only when a new bitmap was made.
			if (roughBitmap != resizedBitmap) {
				roughBitmap.recycle();
			}
		} catch (IOException ex) {
			throw ex;
		}
		return resizedBitmap;
	}

	/**
	 * Turns the preview by 90 degrees in the background and redraws the square. model.orientation
	 * wraps from 270 back to 0, so it stays in 0, 90, 180 or 270.
	 */
	private void rotateRight() {
		new AsyncTask<Object, Object, Object>(){
			@Override
			protected Object doInBackground(Object... params) {
				if (model.bitmap == null) {
					return null;
				}
				Matrix matrix = new Matrix();
				matrix.postRotate(90);
				Bitmap tmpBitmap = Bitmap.createBitmap(model.bitmap, 0, 0,
						model.bitmap.getWidth(), model.bitmap.getHeight(), matrix, true);
				model.bitmap.recycle();
				model.bitmap = tmpBitmap;
				model.orientation += 90;
				if (model.orientation == 360) {
					model.orientation = 0;
				}
				createBorder();
				return null;
			}
			
			@Override
			protected void onPostExecute(Object result) {
				ImageView image = (ImageView) $a().findViewById(R.id.imageView1);
				image.setImageBitmap(model.newBitmap);			
			}

		}.execute((Object)null);
	}

	private void shareImage() {
		shareImage(false);
	}
	
	/**
	 * Saves in the background, has the media scanner index the file, and sends the content URI the
	 * scan returns. toItg sends it straight to Instagram's activity instead of the chooser. The
	 * dialog is dismissed on both the failure and the scan-complete paths.
	 */
	private void shareImage(final boolean toItg) {

		final ProgressDialog pDialog = ProgressDialog.show(
				PreviewActivity.this, "", "Saving. Please wait...", true, false);

		final MediaScannerConnection.OnScanCompletedListener scanFileHandler = new MediaScannerConnection.OnScanCompletedListener() {

			@Override
			public void onScanCompleted(String path, Uri uri) {
				pDialog.dismiss();
				// The URI from the scanner is what other apps receive, not the file path.
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("image/jpeg");
				sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
				if (toItg) {
					sharingIntent.setClassName("com.instagram.android",
							"com.instagram.android.activity.MainTabActivity");
					startActivity(sharingIntent);
				} else {
					startActivity(Intent.createChooser(sharingIntent, "Share"));
				}
			}
		};
		
		AsyncTask<Object,Object,Boolean> task = new AsyncTask<Object,Object,Boolean>() {			
			@SuppressWarnings("unchecked")
			protected void onPostExecute(Boolean saveStatus) {
				if (!saveStatus) {
					pDialog.dismiss();
					Toast.makeText(PreviewActivity.this,
							"Saved image failed. " + PreviewActivity.this.errorMessage, Toast.LENGTH_SHORT).show();
				} else {
					MediaScannerConnection.scanFile(PreviewActivity.this,
							new String[] { PreviewActivity.this.dirname +  PreviewActivity.this.model.fileName },
							null, scanFileHandler);
				}
			}

			@Override
			protected Boolean doInBackground(Object... arg0) {
				return saveImageToFile();
			}
		    
		};
		task.execute((Object)null);
	}

	/**
	 * Saves in the background, then asks the media scanner to index the file without waiting for
	 * it, and reports the path.
	 */
	private void saveImage() {
		
		final ProgressDialog pDialog = ProgressDialog.show(
				PreviewActivity.this, "", "Saving. Please wait...", true, false);
		
		final AsyncTask<Object, Object , Boolean> task = new AsyncTask<Object, Object , Boolean>(){		

			@Override
			protected Boolean doInBackground(Object... arg0) {
				return saveImageToFile();
			}
		
			protected void onPostExecute(Boolean saveStatus) {
				if (!saveStatus) {
					pDialog.dismiss();
					Toast.makeText(PreviewActivity.this,
							"Saved image failed. " + errorMessage, Toast.LENGTH_SHORT).show();
				} else {
					MediaScannerConnection.scanFile(PreviewActivity.this,
							new String[] { dirname + model.fileName }, null, null);
					pDialog.dismiss();
					Toast.makeText(PreviewActivity.this,
							"Saved image to " + dirname
				+ model.fileName, Toast.LENGTH_SHORT).show();
				}
			}
		};
		task.execute((Object)null);
	}
	
	/**
	 * Decodes with a power-of-two sample size near the ratio to IMAGE_MAX_SIZE. Example: a
	 * 4000x3000 file at 1080 gives log(0.27)/log(0.5) = 1.89, rounded to 2, so scale 4 and a
	 * 1000x750 bitmap. An IOException gives null; other errors propagate.
	 */
	private Bitmap decodeFile(File f, BitmapInfo bmpInfo) {
		Bitmap b = null;
		try {
			// decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			int scale = 1;
			if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
				scale = (int) Math
						.pow(2,
								(int) Math.round(Math.log(IMAGE_MAX_SIZE
										/ (double) Math.max(o.outHeight,
												o.outWidth))
										/ Math.log(0.5)));
			}

			// Stores the file's full dimensions and the chosen scale for the caller.
			if (bmpInfo != null) {
				bmpInfo.Height = o.outHeight;
				bmpInfo.Width = o.outWidth;
				bmpInfo.Scale = scale;
			}

			// decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();
		} catch (IOException e) {
			Log.e("squareit", e.toString(), e);
		}
		return b;
	}

	@Override
	public void onDestroyContext() {
		dispose();
		Log.d("squareit", "destroy context");
	}

	/**
	 * Copies EXIF from the original into the saved file without the orientation tag. A file
	 * without JPEG EXIF is left unchanged, and read or write failures print a stack trace without
	 * stopping the save.
	 */
	private void copyExifData(File original, File copy) {
		IImageMetadata metadata;
		try {
			metadata = Sanselan.getMetadata(original);
			// A PNG with text chunks gives other metadata, which holds no EXIF to copy.
			JpegImageMetadata jpegMetadata = metadata instanceof JpegImageMetadata ? (JpegImageMetadata) metadata : null;
			if (jpegMetadata != null) {
				TiffImageMetadata exif = jpegMetadata.getExif();
				if (exif != null) {
					TiffOutputSet outputSet = exif.getOutputSet();
					if(outputSet == null) {
						outputSet = new TiffOutputSet();
					}
					// The orientation field is dropped because the saved pixels are already
					// upright.
					TiffOutputDirectory exifDirectory = outputSet.getOrCreateExifDirectory();
			        exifDirectory.removeField(TiffConstants.EXIF_TAG_ORIENTATION);
			        
					InputStream inputStream = new BufferedInputStream(new FileInputStream(copy));
					byte[] data;
					try {
						// The whole saved file is read into memory because the rewriter works on a
						// byte array.
						data = new byte[inputStream.available()];
						inputStream.read(data);
					} finally {
						inputStream.close();
					}

					// Rewritten in memory first, so that a failed rewrite leaves the copy whole.
					ByteArrayOutputStream rewritten = new ByteArrayOutputStream();
					new ExifRewriter().updateExifMetadataLossless(data, rewritten, outputSet);
					OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(copy));
					try {
						rewritten.writeTo(outputStream);
					} finally {
						outputStream.close();
					}
				}
			}
		} catch (ImageReadException exception) {
			exception.printStackTrace();
		} catch (ImageWriteException exception) {
			exception.printStackTrace();
		} catch (IOException exception) {
			exception.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
        // Back closes an open colour popup first instead of leaving the screen.
        if (pw != null && pw.isShowing()) {
        	pw.dismiss();
        } else {
        	super.onBackPressed();
        }
	}

}
