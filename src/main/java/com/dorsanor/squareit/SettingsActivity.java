package com.dorsanor.squareit;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Shows the preferences read elsewhere: pref_no_border, pref_compat and pref_quality.
 */
public class SettingsActivity extends SherlockPreferenceActivity {
	/**
	 * addPreferencesFromResource is deprecated on PreferenceActivity; this only silences that
	 * warning.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
