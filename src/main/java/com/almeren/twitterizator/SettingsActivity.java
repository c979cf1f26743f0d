package com.almeren.twitterizator;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The preferences that utils/Preferences reads, stored by the preference screen in the default
 * shared preferences under the same keys. Started for result (request code 3); the callers reload
 * whatever the result.
 */
public class SettingsActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
