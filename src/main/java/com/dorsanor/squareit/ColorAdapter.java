/*
 * Supplies colour cells from a fixed twelve-entry array. White and black sit in slots 0 and 1 and
 * are never replaced. The other ten slots are user swatches, saved in preferences as a
 * pipe-separated string of ints. The constructor overlays the saved swatches, addColor inserts a
 * colour at slot 2, and getView draws each entry as a 32 dp square.
 */
package com.dorsanor.squareit;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dorsanor.app.Units;

public class ColorAdapter extends BaseAdapter {
	/**
	 * rows times cols must not exceed these twelve entries, or getItem and getView index past the
	 * end.
	 */
	int[] mColor = {
			    	Color.WHITE, 
			    	Color.BLACK, 
			    	0xFFD8523D, 
			    	0xFFD4CE9E,
			    	0xFF928854,
			    	0xFF96A782, 			    	
			    	0xFF545E48,
			    	0xFF7EA889,
			    	0xFF677063,
			    	0xFFDFC471,
			    	0xFFEC8656,
			    	0xFF442E3E
			    };
	
	private final int rows;
	private final int cols;
	private Context mContext;
	float scale;
 
	public ColorAdapter(int rows, int cols, Context c) {
		this.rows = rows;
		this.cols = cols;
		mContext = c;
		
		scale = mContext.getResources().getDisplayMetrics().density;
		
		try {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
			String prefswatches = sharedPref.getString("pref_swatches", "");
			
			// Saved values fill from index 2 onward. A malformed number, or more than ten values,
			// throws here and is caught below, keeping whatever was already copied.
			if(!prefswatches.equals("")) {
				String[] swatches = prefswatches.split("\\|");
				
				for(int i = 0; i < swatches.length; i++) {
					mColor[i + 2] = Integer.parseInt(swatches[i]);
				}			
			}
		}
		catch(Throwable e) {
			
		}
	}
	
	public void addColor(int color) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);

		// Shifting from the end drops the last colour: slot 2 moves to 3, slot 10 moves to 11, and
		// the old slot 11 is lost.
		for(int i = mColor.length - 1; i >= 3; i--) {
			mColor[i] = mColor[i - 1];			
		}
		
		mColor[2] = color;
		
		StringBuffer swatchesBuff = new StringBuffer();
		
		// Only the ten user slots are saved, joined by '|', which the constructor splits back in
		// the same order.
		for(int i = 2; i < mColor.length; i++) {
			swatchesBuff.append(mColor[i]);
			if(i != mColor.length - 1)
				swatchesBuff.append("|");
		}
		
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("pref_swatches", swatchesBuff.toString()); 
		editor.commit();
	}
	
	@Override
	public int getCount() {
		return rows * cols;
	}
 
	@Override
	public Object getItem(int position) {
		return mColor[position];
	}
 
	@Override
	public long getItemId(int position) {
		return position;
	}
 
	@Override public View getView(int pos, View convertView, ViewGroup parent) {
		ImageView view;
		
		if (convertView instanceof ImageView) {
			view = (ImageView) convertView;
		} else {
			view = new ImageView(parent.getContext());
		}
		
		view.setImageDrawable(new ColorDrawable(this.mColor[pos]));
		view.setLayoutParams(new AbsListView.LayoutParams(Units.toPx(32, scale), Units.toPx(32, scale)));

		int pad = Units.toPx(3, scale);		
		
		view.setPadding(pad, pad, pad, pad);
		return view;
	}	
	
	@SuppressWarnings("unused")
	private int getColor(int pos) {
		float h = (float) pos / getCount();
		return Color.HSVToColor(new float[] { h * 360, 1, 1 });
	}
	
	
}
