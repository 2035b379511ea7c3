package com.ElteVia;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The app's preferences (res/xml/preferences.xml), stored in the default shared preferences that
 * the service, the race list and the widgets read.
 */
public class PreferencesActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
