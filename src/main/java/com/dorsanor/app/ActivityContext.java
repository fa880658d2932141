/*
 * Holds state that outlives a single activity instance: the current and previous activity, a keyed
 * data map, a task flag and name, and whether a progress dialog should be visible. The shown flag
 * and the title survive recreation. After dismissDestroyedProgressDialog closes the old window's
 * dialog, resumeIfRequires builds it again on the new activity. The dialog methods, the map's get
 * and put, and the task flag are synchronized.
 */
package com.dorsanor.app;

import android.app.Activity;
import android.app.ProgressDialog;

import java.util.HashMap;

public class ActivityContext<T extends Activity> {
	private T activity;
	private T lastActivity;
	
	private String onGoingTaskName;
	
	private boolean progressShown = false;
	private String progressDialogTitle;
	private ProgressDialog progressDialog;
	
	private HashMap<String,Object> dataSlot = new HashMap<String,Object>(); 
	private boolean taskOnGoing = false;
	
	public ActivityContext() { }
	
	public ActivityContext(T activity) {
		this();
		this.activity = activity; 
	}
	
	public T getActivity() {
		return activity;
	}
	
	public void setActivity(T activity) {
		// Keeps the replaced instance so callers can still reach the activity that was torn down.
		lastActivity = this.activity;
		this.activity = activity;
	}
	
	public T getLastActivity() {
		return lastActivity;
	}
	
	public boolean isProgressShown() {
		return progressShown;
	}
	
	public void setProgressShown(boolean progressShown) {
		this.progressShown = progressShown;
	}
	
	public synchronized void dismissProgressDialog() {
		if(progressShown) {
			progressShown = false;
			// Null when the activity that showed it was destroyed before the task ended.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}
	
	/**
	 * Unlike dismissProgressDialog, this leaves progressShown true, so resumeIfRequires on the
	 * next activity shows the dialog again with the saved title.
	 */
	public synchronized void dismissDestroyedProgressDialog() {
		if(progressShown) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	public synchronized ProgressDialog showProgressDialog(String title) {
		progressShown = true;
		progressDialogTitle = title;
		// The dialog is indeterminate and not cancelable, and the given text becomes its message
		// rather than its title.
		progressDialog = ProgressDialog.show(getActivity(), "", title, true, false);
		return progressDialog;		
	}
	
	public synchronized void resumeIfRequires() {
		if(progressShown) {
			progressDialog = ProgressDialog.show(getActivity(), "", progressDialogTitle, true, false);
		}
	}
	
	public synchronized Object getDataSlot(String key) {
		return dataSlot.get(key);
	}
	
	public synchronized void setDataSlot(String key, Object data) {
		dataSlot.put(key, data);
	}
	
	public void clearDataSlot() {
		dataSlot.clear();
	}
	
	public synchronized boolean isTaskOnGoing() {
		return taskOnGoing;
	}
	
	public synchronized void setTaskOnGoing(boolean taskOnGoing) {
		this.taskOnGoing = taskOnGoing;
	}

	public String getOnGoingTaskName() {
		return onGoingTaskName;
	}

	public void setOnGoingTaskName(String onGoingTaskName) {
		this.onGoingTaskName = onGoingTaskName;
	}
}
