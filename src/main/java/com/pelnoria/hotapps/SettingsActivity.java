/*
 * Inflates the preference screen from the settings XML resource. PreferenceActivity saves each
 * toggle to the default shared preferences.
 */
package com.pelnoria.hotapps;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the default preferences that TabbedHotListActivity reads: monitorUsage and
 * showMarketWarning.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
