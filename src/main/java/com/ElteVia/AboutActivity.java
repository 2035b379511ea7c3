/*
 * Shows the about screen as one TextView that holds the app name, a space and the build's version
 * name.
 */
package com.ElteVia;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView tv = new TextView(this);
        tv.setText(getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME);
        setContentView(tv);
    }
}
