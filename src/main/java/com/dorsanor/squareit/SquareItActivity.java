/*
 * Start screen that lets the user pick an image and hands it to PreviewActivity. Both the plain
 * button and the floating button open a system chooser for any image type. onActivityResult turns
 * the returned Uri into a file path, reads the EXIF rotation and passes both on as extras. The
 * screen also loads a banner ad, using test devices in debug builds, and offers a Settings menu
 * item.
 */
package com.dorsanor.squareit;

import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dorsanor.app.BuildConfigs;
import com.ixlevex.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ipaulpro.afilechooser.utils.FileUtils;

public class SquareItActivity extends SherlockActivity {
	
    private Uri mImageCaptureUri;
    View.OnClickListener selectImageListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
	        intent.setType("image/*");
	        intent.setAction(Intent.ACTION_GET_CONTENT);
	        // Request code 1 must match the case handled in onActivityResult.
	        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
		}
	};
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		((Button)findViewById(R.id.buttonSelectImage)).setOnClickListener(selectImageListener);
		
		((FloatingActionButton)findViewById(R.id.fabbutton)).setOnClickListener(selectImageListener);
		
		// Below API 14 the action bar gets a striped background; REPEAT on both axes tiles the
		// bitmap instead of stretching it.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			BitmapDrawable bg = (BitmapDrawable)getResources().getDrawable(R.drawable.bg_striped);
			bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			getSupportActionBar().setBackgroundDrawable(bg);
		}
		
		AdView adView = (AdView) findViewById(R.id.adView);

	    AdRequest adRequest;
	    // Debug builds register the emulator as a test device, so the ads served there are test
	    // ads.
	    if (BuildConfigs.debugMode()) {
	      adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("TEST_DEVICE_ID").build();
	    } else {
	      adRequest = new AdRequest.Builder().build();
	    }
	    adView.loadAd(adRequest);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean propagate = true;

		// The Up item returns false, so it is not treated as consumed. Other items are matched by
		// title, which must equal the string added in onCreateOptionsMenu.
		if(item.getItemId() == android.R.id.home) {
			propagate = false;
		}
		else {
			String title = item.getTitle().toString();	
			if("Settings".equals(title)) {
				Intent intent = new Intent(this, SettingsActivity.class);
				startActivity(intent);
				propagate = true;
			}
		}
		
		return propagate;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Settings").setIcon(R.drawable.ic_settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
	    if (resultCode == RESULT_OK) {
	        switch (requestCode) {
	              case 1:
					mImageCaptureUri = data.getData();			
	
					BitmapInfo bInfo = new BitmapInfo();
					// A null path from FileUtils is reported by the toast below.
					bInfo.Path = FileUtils.getPath(this, mImageCaptureUri);		
									
					try {							
						ExifInterface exif = new ExifInterface(bInfo.Path);							
						int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
						
						// Same mapping as BitmapUtils: only pure rotations give 90, 180 or 270
						// degrees; any other value, or a read failure, leaves 0.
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
							
					String path = bInfo.Path; 
					
					if(path == null) {
						Toast.makeText(this, "Load image failed. ", Toast.LENGTH_SHORT).show();
					}
					else {
						Intent intent = new Intent(this, PreviewActivity.class);
						intent.putExtra("file_path", path);
						intent.putExtra("file_orientation", bInfo.Orientation);
						startActivity(intent);
					}
					
	                break;                 
	        }
	    }
	}
}
