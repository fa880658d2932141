/*
 * Popup that shows a grid of saved colours and lets the user choose a new colour through a
 * colour-picker dialog. The current choice is held in color and shown on the swatch view. The
 * picker updates both and saves the colour under the "swatch" preference, and the add button
 * pushes it to the front of the adapter's saved list. ok becomes true only through the close
 * button or setOk, so isOk separates a confirmed close from other dismissals.
 */
package com.dorsanor.squareit;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

public class ChooseColorPopupWindow extends PopupWindow{
	private ColorAdapter adapter;
	private int color;
	private boolean ok = false;
	
	public ChooseColorPopupWindow(View contentView, int width, int height, boolean focusable, int initColor) {
		super(contentView, width, height, focusable);
		
		GridView view = (GridView)contentView.findViewById(R.id.colors);
		
		// Two rows of six cells, matching the twelve entries of the adapter's colour array.
		adapter = new ColorAdapter(2, 6, contentView.getContext());
		view.setAdapter(adapter);
		((Button)contentView.findViewById(R.id.close_button)).setOnClickListener(closeListener);
		((ImageButton)contentView.findViewById(R.id.colorDialogButton)).setOnClickListener(colorDialogListener);
		((ImageButton)contentView.findViewById(R.id.addColorButton)).setOnClickListener(addColorListener);
		
		this.color = initColor;
		getContentView().findViewById(R.id.swatch).setBackgroundColor(initColor);
	}
	 
	 View.OnClickListener closeListener = new View.OnClickListener() {
	        public void onClick(View arg0) {
	        	ok = true;
	        	dismiss();
	        }
	    };
	    
	    View.OnClickListener colorDialogListener = new View.OnClickListener() {
	        public void onClick(View arg0) {
	        	// The picker opens at the currently chosen colour.
	        	ColorPickerDialog picker = new ColorPickerDialog(getContentView().getContext(), getColor());
				picker.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
					public void onColorChanged(int newColor) {
						getContentView().findViewById(R.id.swatch).setBackgroundColor(newColor);						 		
				 		color = newColor;
				 		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContentView().getContext());
				 		SharedPreferences.Editor editor = sharedPref.edit();		
				 		editor.putInt("swatch", newColor); 		
				 		// commit writes synchronously, so the new colour is persisted before the
				 		// callback returns.
				 		editor.commit();
					}
			    });
				picker.show();				
	        }
	    };
	    
	    View.OnClickListener addColorListener = new View.OnClickListener() {
	        public void onClick(View arg0) {
	        	// The adapter shifts older swatches along and saves the list; it sends no
	        	// data-change notification, so invalidateViews is what redraws the cells.
	        	adapter.addColor(color);
	        	GridView view = (GridView)getContentView().findViewById(R.id.colors);
				view.invalidateViews();
	        }
	    };
		 
	public int getColor() {
		return color;
	}
	public void setColor(int newcolor) {
		this.color = newcolor;
	}
	public boolean isOk() {
		return ok;
	}
	public void setOk(boolean ok) {
		this.ok = ok;
	}	
}
