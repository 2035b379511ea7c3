/*
 * Shows a list of upcoming sessions from the cached calendar file so the user can pick the one a
 * widget counts down to. The widget id comes from the launching Intent's widget_id extra. Picking
 * an item stores the session time under "Widget" plus that id, redraws that widget through
 * ElteViaProvider.updateAppWidget and closes the screen. The stored time also preselects the first
 * listed session at or after it. With no widget id the options button is hidden and a pick only
 * closes the screen.
 */
package com.ElteVia;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class ElteViaRaceListActivity extends Activity {
	final String localFile = "calendar.xml";

	/**
	 * Stays 0, the value of AppWidgetManager.INVALID_APPWIDGET_ID, when no widget id arrives.
	 */
	int mAppWidgetId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.config);
		final Intent intent = getIntent();
		final Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt("widget_id",
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		setTitle(R.string.choose_race);
		populateRaceList();

		Button b = findViewById(R.id.optionsbtn);
		// The options button is shown only for a positive widget id.
		if (mAppWidgetId > 0) {
			b.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(
							ElteViaRaceListActivity.this,
							PreferencesActivity.class);
					startActivity(intent);
				}
			});
		} else
			b.setVisibility(View.GONE);

		b = findViewById(R.id.cancelbtn);
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Filters the parsed races into parallel title and time lists. It skips null or undated
	 * entries, repeated race dates, practice and qualifying types turned off in preferences,
	 * sessions at or before now, and years other than this one or the next. The screen closes when
	 * nothing is left.
	 */
	public void populateRaceList() {
		class RaceListView {

			private ListView listView;

			/**
			 * Index of the highlighted row, -1 for none.
			 */
			private int sel = -1;

			public RaceListView(ListView listView) {
				super();
				this.listView = listView;
			}

			public ListView getListView() {
				return listView;
			}

			public int getSel() {
				return sel;
			}

			public void setSel(int sel) {
				this.sel = sel;
			}

		}

		final RaceListView raceList = new RaceListView(
				findViewById(R.id.race_list));
		final ArrayList<String> titles = new ArrayList<String>();
		final ArrayList<Long> times = new ArrayList<Long>();
		ArrayList<Date> raceDates = new ArrayList<Date>();
		File baseDir = getCacheDir();
		File f = new File(baseDir, localFile);
		CalendarParser cp = new CalendarParser(f);
		cp.parseCalendar();

		Race races[] = cp.getRaces();
		int sel = -1;
		// Time stored for this widget at the last pick; the default 0 preselects the first listed
		// entry.
		long lastTime = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext()).getLong(
						"Widget" + mAppWidgetId, 0);
		Date currentDate = new Date();
		String current_lang = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getString("lang", "en");
		boolean show_date = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getBoolean("show_date", true);
		boolean p1 = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getBoolean("include_practice1", true);
		boolean p2 = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getBoolean("include_practice2", true);
		boolean p3 = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getBoolean("include_practice3", true);
		boolean q = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getBoolean("include_qualifying", true);
		// next year's races are listed only until one of the current year has been added
		boolean allowNextYear = true;
		for (int i = 0; i < races.length; i++) {
			if (races[i] == null || races[i].getDate() == null)
				continue;
			// Only the first entry for each race date is listed.
			if (raceDates.contains(races[i].getRaceDate()))
				continue;
			if ((currentDate.getYear() != races[i].getDate().getYear())
					&& !allowNextYear)
				continue;
			if ("p1".equals(races[i].getType()) && !p1)
				continue;
			if ("p2".equals(races[i].getType()) && !p2)
				continue;
			if ("p3".equals(races[i].getType()) && !p3)
				continue;
			if ("q".equals(races[i].getType()) && !q)
				continue;
			if (currentDate.getTime() >= races[i].getDate().getTime())
				continue;
			// getYear counts years since 1900, but only differences are used here. A race must be
			// in the current year, or in the next year while no current-year race has been listed.
			if ((currentDate.getYear() != races[i].getDate().getYear())
					&& (currentDate.getYear() + 1 != races[i].getDate()
					.getYear() || !allowNextYear))
				continue;
			if (show_date)
				titles.add(races[i].getTitle(current_lang) + " • "
						+ ElteViaProvider.getFormattedDateSmall(
						races[i].getDate(), current_lang));
			else
				titles.add(races[i].getTitle(current_lang));
			times.add(races[i].getDate().getTime());
			// sel marks the first listed entry not earlier than the stored time; a stored time
			// between the second and third listed times gives sel 2.
			if (sel == -1 && lastTime <= races[i].getDate().getTime())
				sel = times.size() - 1;
			raceDates.add(races[i].getRaceDate());
			if (currentDate.getYear() == races[i].getDate().getYear())
				allowNextYear = false;
		}
		if (times.size() == 0) {
			finish();
			return;
		}

		raceList.getListView().setAdapter(
				new ArrayAdapter<String>(this, R.layout.list_item, titles) {
					@Override
					public View getView(int position, View convertView,
										ViewGroup parent) {
						if (convertView == null)
							convertView = View.inflate(
									getApplicationContext(), R.layout.list_item,
									null);
						// Rows are recycled, so the background is set on every call, red for the
						// selected row and white otherwise.
						if (position == raceList.getSel())
							convertView.setBackgroundColor(Color.RED);
						else
							convertView.setBackgroundColor(Color.WHITE);
						return super.getView(position, convertView, parent);
					}
				});
		raceList.getListView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						raceList.setSel(position);
						((BaseAdapter) raceList.getListView().getAdapter())
								.notifyDataSetChanged();
						// The list position indexes times directly because titles and times were
						// filled in step.
						long timeskey = times.get(position);
						if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
							SharedPreferences settings = PreferenceManager
									.getDefaultSharedPreferences(ElteViaRaceListActivity.this);
							settings.edit()
									.putLong("Widget" + mAppWidgetId, timeskey)
									.commit();
						}
						if (mAppWidgetId > 0) {
							ElteViaProvider.updateAppWidget(
									ElteViaRaceListActivity.this,
									AppWidgetManager
											.getInstance(ElteViaRaceListActivity.this),
									mAppWidgetId);
						}
						finish();
					}
				});
		raceList.setSel(sel);
		// Posted so the scroll runs after onCreate returns. It shows one row above the selection,
		// so sel 3 scrolls to row 2, while sel -1 or 0 scrolls to row 0.
		raceList.getListView().post(new Runnable() {
			@Override
			public void run() {
				raceList.getListView().setSelection(
						Math.max(0, raceList.getSel() - 1));
			}
		});
	}

}
