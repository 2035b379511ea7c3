/*
 * Shows a countdown to the next session, driven by broadcasts from ElteViaService rather than by a
 * timer of its own. onCreate starts and binds the service, registers mMessageReceiver, picks a
 * landscape or portrait layout by aspect ratio, and turns reference-image coordinates into padding
 * and text sizes using the shared scale and the offsets x and y. Each SERVICE_TICK broadcast
 * carries a map keyed by id; the activity reads only entry -1 and rewrites the title, subtitle,
 * countdown fields and image from it. Menu choices from showMenu go through onOptionsItemSelected,
 * which reaches the service only after mConnection has set mBound. onDestroy unregisters and
 * unbinds, then calls ElteViaService.startService.
 */
package com.ElteVia;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowMetrics;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Date;
import java.util.HashMap;

/**
 * Full-screen countdown screen. It starts and binds ElteViaService, takes its data from
 * SERVICE_TICK local broadcasts, and positions its views over a 621x422 reference image scaled to
 * fit the screen.
 */
public class MainActivity extends Activity
{
    /**
     * The title, the subtitle, the four countdown values, and the three separators between them;
     * the receiver hides the separators when a tick arrives with no extras.
     */
    private TextView tvTitlu, tvSubtitlu, tvD, tvH, tvM, tvS, tvDH, tvHM, tvMS;
    LinearLayout timerLayout;
    /**
     * Name of the image file shown last, compared with the "si" entry so a bitmap is decoded from
     * the cache directory only when the name changes; it starts empty.
     */
    String lastImg = "";
    private ImageView imageView;
    private ImageButton menuButton;
    /**
     * Used to turn sizes measured in pixels into the sp units that setTextSize expects.
     */
    private float scaledDensity;
    /**
     * Horizontal offset in pixels of the scaled reference image; it is nonzero only in the
     * landscape layout.
     */
    private float x;
    /**
     * Vertical offset in pixels of the scaled reference image; it is nonzero only in the portrait
     * layout.
     */
    private float y;
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Colour bands above and below the image in the portrait layout; they stay null in landscape,
     * and the receiver checks bgtop for null before sampling colours.
     */
    private View bgtop;
    private View bgbot;

    /**
     * On API 30+ this is the full window bounds, including system bars. Older versions use the
     * default display's metrics.
     */
    public int getScreenWidth() {
        int result;

        // getCurrentWindowMetrics needs API 30; older versions fall back to the Display metrics.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
            WindowMetrics metrics = getWindowManager().getCurrentWindowMetrics();
            Rect bounds = metrics.getBounds();
            result = bounds.width();
        }
        else{
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            result = metrics.widthPixels;
        }

        return result;
    }
    /**
     * Measures the height through the same two API paths as getScreenWidth.
     */
    public int getScreenHeight() {
        int result;

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
            WindowMetrics metrics = getWindowManager().getCurrentWindowMetrics();
            Rect bounds = metrics.getBounds();
            result = bounds.height();
        }
        else{
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            result = metrics.heightPixels;
        }

        return result;
    }
    /** Called when the activity is first created. */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The "foreground" extra is false while the activity is open; onDestroy later goes through
        // ElteViaService.startService instead.
        Intent intent = new Intent(this, ElteViaService.class);
        intent.putExtra("foreground", false);
        Log.d(TAG, "Main Activity: start service");
        startService(intent);
        // Flags of 0 leave out BIND_AUTO_CREATE, so the bind does not create the service itself
        // and relies on the startService call above; mConnection sets mBound once the connection
        // is made.
        bindService(intent, mConnection, 0);

        // The receiver writes to tvTitlu and the other views, which are looked up further down
        // this method; it is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,new IntentFilter("com.eltevia.intent.action.SERVICE_TICK"));

        Bundle extras = getIntent().getExtras();
        if(extras!=null) {
            // widget_id defaults to 0, so a launch without the extra, or with the -1 that the race
            // list gets, skips the copy.
            int wid = extras.getInt("widget_id", 0);
            if(wid>0) {
                // Reads the last-request time stored for that widget, falling back to the current
                // time, and writes it under "Widget-1", the same key form for id -1, the entry
                // this activity reads from each tick.
                Long lastRequest = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("Widget" + wid, (new Date()).getTime());

                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putLong("Widget-1", lastRequest).commit();
            }
        }

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // From Android 13 on, notifications need this runtime permission; request code 1
                // is passed.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        }

        float w = getScreenWidth();
        float h = getScreenHeight();
        // scale factor of the 621x422 reference layout
        float scale;

        // 1.4715639 is 621/422. A wider screen fits the height and centres horizontally. For
        // example, 1920x1080 gives scale = 1080/422 ≈ 2.559 and x = (1920 − 621·2.559)/2 ≈ 165. y
        // is 0.
        if (w / h > 1.4715639f)
        {
            setContentView(R.layout.main);
            scale = h / 422;
            x = (w - 621 * (h / 422)) / 2;
            y = 0;
        } else {
            // A taller screen fits the width and centres vertically, with bgtop/bgbot filling the
            // bands. For example, 1080x2400 gives scale ≈ 1.739 and y = (2400 − 422·1.739)/2 ≈
            // 833. x is 0.
            setContentView(R.layout.mainv);
            scale = w / 621;
            y = (h - 422 * (w / 621)) / 2;
            x = 0;
            bgtop = findViewById(R.id.bgtop);
            bgbot = findViewById(R.id.bgbot);
        }

        tvTitlu = findViewById(R.id.title);
        tvSubtitlu = findViewById(R.id.subtitle);
        timerLayout = findViewById(R.id.timer_layout);
        tvD = findViewById(R.id.textView_d);
        tvH = findViewById(R.id.textView_h);
        tvM = findViewById(R.id.textView_m);
        tvS = findViewById(R.id.textView_s);
        tvDH = findViewById(R.id.sep_dh);
        tvHM = findViewById(R.id.sep_hm);
        tvMS = findViewById(R.id.sep_ms);
        imageView = findViewById(R.id.imageView1);
        menuButton = findViewById(R.id.button_menu);

        scaledDensity = getResources().getDisplayMetrics().scaledDensity;

        // The text size is a fixed share of the reference height: 0.0735·422 ≈ 31 reference
        // pixels, times scale, divided by scaledDensity because setTextSize takes sp. At scale
        // 2.559 and scaledDensity 3 this gives about 26.5 sp.
        tvTitlu.setTextSize((float) 0.0735 * scale * 422 / scaledDensity);
        // The padding puts the title at reference point (195,110) plus the letterbox offsets, and
        // keeps x + 35 reference pixels clear on the right.
        tvTitlu.setPadding((int) (x + 195 * scale), (int) (y + 110 * scale), (int)(x+35 * scale), 0);
        // The subtitle and the four countdown values use 0.0441·422 ≈ 18.6 reference pixels,
        // scaled the same way.
        tvSubtitlu.setTextSize((float) 0.0441 * scale * 422 / scaledDensity);
        tvSubtitlu.setPadding((int) (x + 195 * scale), (int) (y + 148 * scale), (int)(x+35 * scale), 0);
        tvD.setTextSize((float) 0.0441 * scale * 422 / scaledDensity);
        tvH.setTextSize((float) 0.0441 * scale * 422 / scaledDensity);
        tvM.setTextSize((float) 0.0441 * scale * 422 / scaledDensity);
        tvS.setTextSize((float) 0.0441 * scale * 422 / scaledDensity);
        // The timer row starts at reference point (195,170), just below the subtitle at 148.
        timerLayout.setPadding((int) (x + 195 * scale), (int) (y + 170 * scale), 0, 0);
        menuButton.setVisibility(View.VISIBLE);

        // The loading text stays until the first tick with data arrives.
        tvTitlu.setText(Html.fromHtml(getString(R.string.loading)));
        tvSubtitlu.setText("");


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            // These flags hide the status and navigation bars and let the layout draw under them,
            // which matches the full window bounds that getScreenWidth measures on API 30+.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Set only by mConnection; it guards every use of mService in onOptionsItemSelected.
     */
    private boolean mBound = false;
    private ElteViaService mService;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast expects ElteViaService to return its LocalBinder from onBind, which holds
            // only for a service in the same process.
            ElteViaService.LocalBinder binder = (ElteViaService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // mService keeps its old reference, but a false mBound stops onOptionsItemSelected
            // from using it.
            mBound = false;
        }
    };

    /**
     * True only when there is an active network and it reports itself connected.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // No items are inflated here; the menu is shown through the popup in showMenu instead.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.menu_about:
                startActivity(new Intent(getBaseContext(), AboutActivity.class));
                return true;
            // The refresh reaches the service only when it is both online and bound: offline shows
            // a toast, while online but not yet bound does nothing.
            case R.id.menu_update:
                if(isOnline()) {
                    if(mBound)
                        mService.refreshCalendar();
                }
                else
                    Toast.makeText(getBaseContext(), getString(R.string.no_network), Toast.LENGTH_LONG).show();

                return true;
            case R.id.menu_races:
                Intent raceList = new Intent(this, ElteViaRaceListActivity.class);
                // Passes widget id -1, the same id whose "Widget-1" preference onCreate writes.
                raceList.putExtra("widget_id", -1);

                startActivity(raceList);
                return true;
            case R.id.menu_preferences:
                startActivity(new Intent(this, PreferencesStarterActivity.class));
                return true;
            // finish only closes this activity; the service cleanup then runs in onDestroy.
            case R.id.menu_exit:
                this.finish();
                return true;
            default:
                // Unknown items are also reported as handled.
                return true;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        try
        {
            // The receiver and the binding are released before the service is started again, so no
            // callbacks reach this closing activity.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

            unbindService(mConnection);

            Log.d(TAG, "MainActivity::onDestroy: start service in foreground");

            // Uses the application context, since this activity's context ends here.
            ElteViaService.startService(this.getApplicationContext());
        }
        catch(Exception e)
        {
            // Any exception from the steps above is printed, and super.onDestroy still runs after
            // it.
            e.printStackTrace();
        }
        super.onDestroy();
    }


    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();

            if(data!=null) {
                // "infos" maps an id to a map of string fields; the cast is unchecked, so a
                // different payload fails only when the fields are read.
                HashMap<Integer, HashMap> info = (HashMap<Integer, HashMap>) data.getSerializable("infos");

                if(info!= null) {
                    // Only the entry for id -1 is read; the receiver ignores every other id.
                    HashMap mapInfo = info.get(-1);

                    if(mapInfo!=null) {
                        // A non-empty slb gets a bullet separator appended so it can lead the
                        // subtitle.
                        String slb = (String)mapInfo.get("slb");
                        if(!"".equals(slb)) {
                            slb= slb+" \u2022 ";
                        }
                        final String st = (String) mapInfo.get("st");
                        tvTitlu.setText(Html.fromHtml(st));

                        String sl = (String) mapInfo.get("sl");
                        String smd = (String) mapInfo.get("smd");
                        // A value of "1" in shl or shd turns on the location part or the date part
                        // of the subtitle.
                        Boolean shl = ((String)mapInfo.get("shl")).equals("1");
                        Boolean shd = ((String)mapInfo.get("shd")).equals("1");
                        String sTextSubtitle = "";

                        // For example, slb "Race", sl "Monza" and smd "5 Sep" with both flags on
                        // give "<i>Race • Monza • 5 Sep</i>"; with neither flag the subtitle is
                        // empty.
                        if (shl && shd) {
                            sTextSubtitle = "<i>" + slb  + sl + " \u2022 " + smd + "</i>";
                        } else if (shl) {
                            sTextSubtitle = "<i>" + slb  + sl + "</i>";
                        } else if (shd) {
                            sTextSubtitle = "<i>" + slb  + smd + "</i>";
                        }
                        tvSubtitlu.setText(Html.fromHtml(sTextSubtitle));

                        final String sd = (String) mapInfo.get("sd");
                        final String sh = (String) mapInfo.get("sh");
                        final String sm = (String) mapInfo.get("sm");
                        final String ss = (String) mapInfo.get("ss");

                        final String tf = (String) mapInfo.get("tf");

                        // The countdown is rewritten only when sd is non-empty; otherwise the
                        // previous values stay on screen.
                        if (sd != null && !sd.equals("")) {
                            // "DN" puts the label before the number, as in "Days: 3"; any other
                            // tf, or none, puts it after, as in "3 Days".
                            if(tf!=null && tf.equals("DN")) {
                                tvD.setText(Html.fromHtml(getString(R.string.days)+": <font color=\"#ff0000\"><b>" + sd + "</b></font>"));
                                tvH.setText(Html.fromHtml(getString(R.string.hours)+": <font color=\"#ff0000\"><b>" + sh + "</b></font>"));
                                tvM.setText(Html.fromHtml(getString(R.string.mins)+": <font color=\"#ff0000\"><b>" + sm + "</b></font>"));
                                tvS.setText(Html.fromHtml(getString(R.string.secs)+": <font color=\"#ff0000\"><b>" + ss + "</b></font>"));
                            } else {
                                tvD.setText(Html.fromHtml("<font color=\"#ff0000\"><b>" + sd + "</b></font> "+ getString(R.string.days)));
                                tvH.setText(Html.fromHtml("<font color=\"#ff0000\"><b>" + sh + "</b></font> "+ getString(R.string.hours)));
                                tvM.setText(Html.fromHtml("<font color=\"#ff0000\"><b>" + sm + "</b></font> "+ getString(R.string.mins)));
                                tvS.setText(Html.fromHtml("<font color=\"#ff0000\"><b>" + ss + "</b></font> "+ getString(R.string.secs)));
                            }
                            tvDH.setVisibility(View.VISIBLE);
                            tvHM.setVisibility(View.VISIBLE);
                            tvMS.setVisibility(View.VISIBLE);

                            final String si = (String)(mapInfo.get("si"));

                            // A null si always passes and resets lastImg to null, so the next
                            // non-null name is decoded again.
                            if(si==null || !si.equals(lastImg))
                            {
                                if(si!=null) {
                                    // The file is read from the app cache directory; if decodeFile
                                    // returns null the old image stays, yet lastImg still takes
                                    // the new name, so that file is not tried again until the name
                                    // changes.
                                    Bitmap bitmapSouce = BitmapFactory.decodeFile(getCacheDir().getAbsolutePath() + "/" + si);
                                    if (bitmapSouce != null) {
                                        imageView.setImageBitmap(bitmapSouce);

                                        if (bgtop != null) {
                                            // Samples the top and bottom rows at x=200 so the
                                            // bands match the picture's edges; the bitmap must be
                                            // at least 201 by 422 pixels or getPixel throws, and
                                            // bgbot is always set along with bgtop in the portrait
                                            // branch.
                                            int color = bitmapSouce.getPixel(200, 0);
                                            bgtop.setBackgroundColor(color);
                                            color = bitmapSouce.getPixel(200, 421);
                                            bgbot.setBackgroundColor(color);
                                        }
                                    }
                                }
                                lastImg = si;
                            }

                        }

                    }
                }

            } else {
                // A tick with no extras brings the screen back to its loading state and hides the
                // separators.
                tvTitlu.setText(Html.fromHtml(getString(R.string.loading)));
                tvD.setText("");
                tvH.setText("");
                tvM.setText("");
                tvS.setText("");
                tvDH.setVisibility(View.INVISIBLE);
                tvHM.setVisibility(View.INVISIBLE);
                tvMS.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Anchors a popup built from R.menu.menu to v and sends each click to onOptionsItemSelected,
     * the same handler the options menu uses.
     */
    public void showMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });
        popup.show();
    }

}
