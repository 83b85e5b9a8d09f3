package com.dalrevio.wallpaperplanner;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The four settings that Utilities reads: delete confirmation, vibration, toast and lock screen.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
