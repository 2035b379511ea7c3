/*
 * Opens PreferencesActivity for a result and, whatever result comes back, starts MainActivity and
 * finishes, so leaving settings always leads back to the main screen.
 */
package com.ElteVia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PreferencesStarterActivity extends Activity {

    private static final int RESULT_SETTINGS = 1;


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        startActivityForResult(new Intent(this, PreferencesActivity.class), RESULT_SETTINGS);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        startActivity(new Intent(this, MainActivity.class));
        this.finish();
    }
}
