/*
 * Headless fragment that keeps one ActivityContext alive across configuration changes and notifies
 * the registered activity when the fragment itself is destroyed.
 */
package com.dorsanor.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class RetainedFragment<T extends Activity> extends Fragment {	
	
	protected ActivityContext<T> context;
	private ContextAwareActivity callback;
	
	public RetainedFragment() {
		context = new ActivityContext<T>();
	}
	
	public RetainedFragment(T activity) {
		context = new ActivityContext<T>(activity);
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Because the instance is retained, context survives recreation, and onDestroy runs only
		// when the host finishes for good.
		setRetainInstance(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(callback != null)
			callback.onDestroyContext();
	}
		
	public ActivityContext<T> getContext() {
		return context;
	}
	
	public void setContext(ActivityContext<T> context) {
		this.context = context;
	}

	public void setContextAwareActivity(ContextAwareActivity callback) {
		this.callback = callback;
	}
	
	
}
