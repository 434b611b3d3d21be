package com.mirotra.view.main;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.mirotra.model.prefs.AppSettings;
import com.notic.R;

/**
 * The preferences AppSettings reads: dark theme, history retention days and which notifications
 * are queued.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        new AppSettings(this).applyTheme(this);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
