/*
 * Shows a one-time "what's new" message. getNews reads the stored LastVersion preference to decide
 * whether a message is due and loads its text; onCreate finishes at once when none is due, and
 * otherwise shows the message until the OK button stores the current version code and opens
 * MainActivity.
 */
package com.ElteVia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class NewsActivity  extends Activity
{
    /**
     * The only message is 600, due when LastVersion is below 600 and the device runs API 26 or
     * later; it is null when no string resource named "news600" exists.
     */
    static String getNews(Context context) {
        long lastVersion = PreferenceManager.getDefaultSharedPreferences(context).getLong("LastVersion", 0);

        int news = 0;

        if(lastVersion<600 && Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) news = 600;

        if(news==0) return null;

        int newsResId = context.getResources().getIdentifier("news" + news, "string", context.getPackageName());
        if (newsResId != 0) {
            String sMsg = context.getString(newsResId);


            String nVersion = BuildConfig.VERSION_NAME;
            if(nVersion!=null && !nVersion.equals("")) {
                // The message is used as a format string, and the version name fills its
                // placeholder; an empty version name returns it unformatted.
                return String.format(sMsg, nVersion);
            }
            return sMsg;
        }
        return null;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String sMsg = getNews(this.getApplicationContext());
        if(sMsg==null) {
            finish();
            return;
        }

        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.news);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.background);
        TextView tv = findViewById(R.id.news);
        tv.setText(Html.fromHtml(sMsg));

        Button okBtn = findViewById(R.id.okbtn);

        okBtn.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View v) {
                // VERSION_CODE is at least 600, so getNews returns null from then on and the
                // message appears once.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putLong("LastVersion", BuildConfig.VERSION_CODE).commit();

                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);

                finish();
            }
        });
    }
}
