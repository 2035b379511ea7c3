/*
 * Lets the user pick an upcoming race session for a new home screen widget. onCreate starts
 * ElteViaService, registers a screen-on and minute-tick receiver, reads the widget id and builds
 * the list. A tap stores the session time under "Widget" plus the id, and startWidget then updates
 * the widget and returns RESULT_OK. The receiver registered in onCreate is released in onDestroy.
 */
package com.ElteVia;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class ElteViaConfigActivity extends Activity {
	private static final String TAG = ElteViaConfigActivity.class.getSimpleName();
	Race[] races;
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	String localFile = "calendar.xml";
	private ElteViaBroadcastReceiver broadcastReceiver;
	Long raceTime; 

	@Override
	protected void onCreate(Bundle icicle) {        
		super.onCreate(icicle);
		// Set first so that backing out or finishing early reports cancellation to the widget
		// host.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.config);

		// Hide the options button
		Button btn = findViewById(R.id.optionsbtn);
		btn.setVisibility(View.GONE);

		// Start the service in the foreground and listen for screen on
		Log.d(TAG, "ElteViaConfigActivity: foreground true");
		final Intent intent = new Intent(ElteViaConfigActivity.this, ElteViaService.class);
		intent.putExtra("foreground", true);
		startService(intent);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);

		// Minute tick
		filter.addAction(Intent.ACTION_TIME_TICK);
		// ACTION_TIME_TICK is delivered only to receivers registered at runtime, which is why this
		// one is registered in code.
		broadcastReceiver = new ElteViaBroadcastReceiver();
		this.registerReceiver(broadcastReceiver, filter);

		// Find the widget ID from the intent
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If intent data does not contain the appWidgetId, then finish
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}

		populateRaceList ();

		//Cancel
		btn = findViewById(R.id.cancelbtn);
		btn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}
	public void populateRaceList() {
		ListView lv = findViewById(R.id.race_list);
		final ArrayList<String> raceNames = new ArrayList<> ();
		final ArrayList<String> raceTimes = new ArrayList<> ();
		final ArrayList<Object> raceDates = new ArrayList<> ();

		//look for a pre-updated race calendar data file in local directory
		File cacheDir = getCacheDir();
		AssetsFileProvider assetsFP = new AssetsFileProvider(getAssets(), cacheDir, localFile);
		// Passing false reuses a cached calendar.xml and only extracts it from assets when none
		// exists.
		File file = assetsFP.getAssetsFile(false);

		//no calendar data available
		if (!file.exists()) {
			// Without a calendar there is nothing to choose, so the activity closes and the result
			// stays cancelled.
			finish();
			return;
		}

		CalendarParser calendarParser = new CalendarParser(file);
		calendarParser.parseCalendar();
		races = calendarParser.getRaces ();

		// Populate list
		Date currentTime = new Date ();

		String lang = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("lang", "en");

		boolean showDate = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("show_date", true);

		boolean nextYearPresent = false;

		for (int i=0; i<races.length; i++) {
			if(races[i]!=null&&races[i].getDate()!=null) {
				// The conditions reduce to three checks: the session is in the future, no entry
				// for the same race day has been added yet, and it falls in the current year, or
				// in the next year while no current-year entry has been added. Because p1 precedes
				// a race's later sessions in the array, each race shows its earliest listed future
				// session. At season end, with no future current-year sessions left, next-year
				// races appear. Otherwise, next-year races placed after a future current-year one
				// are left out.
				if (!raceDates.contains(races[i].getRaceDate())
						&&
						(currentTime.getYear()==races[i].getDate().getYear() || !nextYearPresent)
						&&
						currentTime.getTime() < races[i].getDate().getTime()
						&&
						(
								currentTime.getYear()==races[i].getDate().getYear() ||
										(
												currentTime.getYear()+1==races[i].getDate().getYear()
														&&
														!nextYearPresent
										)
						)
										) {
					if (showDate) {
						raceNames.add(races[i].getTitle(lang)+ " \u2022 " + ElteViaProvider.getFormattedDateSmall(races[i].getDate(), lang));
					} else {
						raceNames.add(races[i].getTitle(lang));
					}
					// raceTimes holds epoch milliseconds as text in the same order as raceNames,
					// so one list position indexes both.
					raceTimes.add(String.valueOf(races[i].getDate().getTime()));
					raceDates.add(races[i].getRaceDate());
					if (currentTime.getYear()==races[i].getDate().getYear()) {
						nextYearPresent = true;
					}
				}
			}
		}

		lv.setAdapter(new ArrayAdapter<> (
			this, R.layout.list_item, raceNames));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Store widget preferences
				raceTime = Long.parseLong(raceTimes.get(position));
        // commit writes synchronously, so the value is saved before startWidget pushes the update.
        PreferenceManager.getDefaultSharedPreferences(ElteViaConfigActivity.this).edit().putLong("Widget" + mAppWidgetId, raceTime).commit();
		startWidget ();	
	}

	});
	}

	public void startWidget () {
		// Push widget update with the selected race
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		ElteViaProvider.updateAppWidget(this, appWidgetManager, mAppWidgetId);

		// Make sure we pass back the original appWidgetId
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		// Records that a race was chosen, alongside the per-widget time stored on tap.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("race_selected", true).commit();
		// The widget host expects the widget id back in the result in order to keep the widget.
		setResult(RESULT_OK, resultValue);
		finish();
	}

	@Override
	public void onDestroy() {

		// destroy the receiver
		this.unregisterReceiver(broadcastReceiver);

		super.onDestroy();
	}
}
