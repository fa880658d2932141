/*
 * Keeps per-screen state across activity recreation through a retained fragment stored under a
 * fixed tag. onCreate points the fragment's shared ActivityContext at this instance, shows again
 * any progress dialog that was up, and registers for the fragment's destroy callback, which clears
 * the data map. onDestroy closes the old window's dialog.
 */
package com.dorsanor.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class ActionBarActivity<T extends Activity> extends SherlockFragmentActivity implements ContextAwareActivity {
	RetainedFragment<T> mRetainedFragment;
	

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FragmentManager fm = getSupportFragmentManager();
		// The tag must match the one passed to add below, or every recreation would build a new,
		// empty context.
		mRetainedFragment = (RetainedFragment<T>)fm.findFragmentByTag("__RetainedFragment");

		if (mRetainedFragment == null) {
			mRetainedFragment = new RetainedFragment<T>((T) this);
			fm.beginTransaction().add(mRetainedFragment, "__RetainedFragment").commit();
			Log.d("-----", "new retain instance");
		} else {
			Log.d("-----", "exists retain instance");
		}
		
		mRetainedFragment.setContextAwareActivity(this);

		// The dialog is shown again on getActivity(), so the new activity must be set before
		// resumeIfRequires.
		mRetainedFragment.getContext().setActivity((T) this);
		mRetainedFragment.getContext().resumeIfRequires();
	}
	
	public ActivityContext<T> $ac() {
		return mRetainedFragment.getContext();
	}
	
	public ActivityContext<T> getActivityContext() {
		return mRetainedFragment.getContext();
	}
	
	@Override
	public void onDestroyContext() {
		this.$ac().clearDataSlot();
	}
	
	public T $a() {
		return $ac().getActivity();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		$ac().dismissDestroyedProgressDialog();
	}
}
