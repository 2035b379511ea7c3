/*
 * Renders the app's home-screen widgets. It collects the ids of the three widget sizes and builds
 * each widget's RemoteViews from a per-widget map of strings held in a shared static Bundle. It
 * also wires two buttons per widget to open ServiceStarterActivity. updateAllWidgets stores the
 * latest Bundle and redraws every widget, while onUpdate starts ElteViaService when it is not
 * running and redraws the ids it is given. updateAppWidget can also be called on its own and then
 * reuses whatever Bundle was stored last; until one is stored, widgets show a loading title. The
 * two date helpers turn a date into short per-language text, one of them with the time of day.
 */
package com.ElteVia;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class ElteViaProvider extends AppWidgetProvider {

	private static final String TAG = ElteViaProvider.class.getSimpleName();

	/**
	 * Context seen by the latest createClickIntent call; a cached click Intent is rebuilt whenever
	 * a different Context arrives.
	 */
	static Context lastContext;

	/**
	 * Click Intents cached per widget id for the first button; button2Intents does the same for
	 * the second button.
	 */
	static Map<Integer, Intent> button1Intents = new HashMap<Integer, Intent>();

	static Map<Integer, Intent> button2Intents = new HashMap<Integer, Intent>();

	private final static WidgetBitmapFactory bitmapFactory = new WidgetBitmapFactory();

	/**
	 * Latest Bundle passed to updateAllWidgets. Its "infos" entry maps each widget id to the
	 * strings drawn on that widget, and null means no data has arrived yet.
	 */
	private static Bundle extras = null;

	/**
	 * Gathers the ids of all placed widgets of the three provider classes into one array, grouped
	 * in the order 4x1, 1x1, 4x3; the result is empty when none are placed.
	 */
	public static int[] getAppWidgetIds(Context context) {
		int[] r = null;
		ArrayList<Integer> l = new ArrayList<Integer>();
		AppWidgetManager wm = AppWidgetManager.getInstance(context);

		Class[] wp = new Class[] { ElteVia4x1Provider.class,
				ElteVia1x1Provider.class, ElteVia4x3Provider.class };
		for (Class n : wp) {
			int[] ids = wm.getAppWidgetIds(new ComponentName(context,
					n.getName()));
			for (int i = 0; i < ids.length; i++)
				l.add(ids[i]);
		}
		r = new int[l.size()];
		for (int i = 0; i < l.size(); i++)
			r[i] = l.get(i);

		return r;
	}

	/**
	 * Formats a date as day and short month without time, choosing the pattern by language code.
	 * Codes other than de, it, fr and es fall to English ordinals, and the code must be non-null.
	 * No Locale is passed, so month names follow the device's default locale.
	 */
	public static String getFormattedDateSmall(Date raceDate,
			String current_lang) {
		SimpleDateFormat df = null;
		if (current_lang.equals("de"))
			df = new SimpleDateFormat("d'.' MMM");
		else if (current_lang.equals("it"))
			df = new SimpleDateFormat("d MMM");
		else if (current_lang.equals("fr")) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(raceDate);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			if (day == 1)
				df = new SimpleDateFormat("d'er' MMM");
			else
				df = new SimpleDateFormat("d MMM");
		} else if (current_lang.equals("es")) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(raceDate);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			// The first of the month gets an HTML superscript o before "de"; other days are plain
			// numbers.
			if (day == 1)
				df = new SimpleDateFormat("d'<sup>o</sup>' 'de' MMM");
			else
				df = new SimpleDateFormat("d 'de' MMM");
		} else {
			Calendar cal = Calendar.getInstance();
			cal.setTime(raceDate);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			// Days 11 to 18 take th; otherwise the last digit decides, so day 22 gives 22nd, day 3
			// gives 3rd, and day 19 or 30 gives th.
			if (day > 10 && day < 19)
				df = new SimpleDateFormat("MMM d'th'");
			else
				switch (day % 10) {
				case 1:
					df = new SimpleDateFormat("MMM d'st'");
					break;
				case 2:
					df = new SimpleDateFormat("MMM d'nd'");
					break;
				case 3:
					df = new SimpleDateFormat("MMM d'rd'");
					break;
				default:
					df = new SimpleDateFormat("MMM d'th'");
				}
		}
		return df.format(raceDate);
	}

	/**
	 * Same language rules as getFormattedDateSmall, with a bullet and a 12-hour time appended,
	 * giving English text in the form MMM 5th • 3:07pm.
	 */
	public static String getFormattedDate(Date raceDate, String current_lang) {
		SimpleDateFormat df = null;
		if (current_lang.equals("de"))
			df = new SimpleDateFormat("d'.' MMM '•' h:mma");
		else if (current_lang.equals("it"))
			df = new SimpleDateFormat("d MMM '•' h:mma");
		else if (current_lang.equals("fr")) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(raceDate);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			if (day == 1)
				df = new SimpleDateFormat("d'er' MMM '•' h:mma");
			else
				df = new SimpleDateFormat("d MMM '•' h:mma");
		} else if (current_lang.equals("es")) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(raceDate);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			if (day == 1)
				df = new SimpleDateFormat("d'<sup>o</sup>' 'de' MMM '•' h:mma");
			else
				df = new SimpleDateFormat("d 'de' MMM '•' h:mma");
		} else {
			Calendar cal = Calendar.getInstance();
			cal.setTime(raceDate);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			if (day > 10 && day < 19)
				df = new SimpleDateFormat("MMM d'th •' h:mma");
			else
				switch (day % 10) {
				case 1:
					df = new SimpleDateFormat("MMM d'st •' h:mma");
					break;
				case 2:
					df = new SimpleDateFormat("MMM d'nd •' h:mma");
					break;
				case 3:
					df = new SimpleDateFormat("MMM d'rd •' h:mma");
					break;
				default:
					df = new SimpleDateFormat("MMM d'th •' h:mma");
				}
		}
		String d = df.format(raceDate);
		// The AM/PM marker is lowercased for every language except French; for Spanish the space
		// inside the a. m / p. m marker is then removed.
		if (!current_lang.equals("fr"))
			d = d.replace("AM", "am").replace("PM", "pm");
		if (current_lang.equals("es"))
			d = d.replace("a. m", "a.m").replace("p. m", "p.m");
		return d;
	}

	/**
	 * Builds the widget's full view from its entry in the stored Bundle: title, an italic
	 * subtitle, the four countdown fields and an icon. The layout comes from the widget's provider
	 * info, so one method serves all sizes, and an id without provider info is skipped. When a
	 * Bundle is stored but holds no entry for this id, only the click handlers are set.
	 */
	@SuppressWarnings("unchecked")
	public static void updateAppWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId) {
		AppWidgetProviderInfo providerInfo = appWidgetManager
				.getAppWidgetInfo(appWidgetId);
		if (providerInfo == null)
			return;
		int layoutResourceId = providerInfo.initialLayout;
		RemoteViews updateViews = new RemoteViews(context.getPackageName(),
				layoutResourceId);

		if (extras != null) {
			HashMap<String, String> lastInfos = null;
			HashMap<Integer, HashMap<String, String>> map = (HashMap<Integer, HashMap<String, String>>) extras
					.getSerializable("infos");
			if (map != null)
				lastInfos = map.get(appWidgetId);
			if (lastInfos != null) {
				String label = lastInfos.get("slb");
				// A non-empty label gets a trailing bullet so it joins the subtitle parts below.
				if (!"".equals(label))
					label += " • ";

				updateViews.setTextViewText(R.id.title, Html
						.fromHtml(lastInfos.get("st")));

				String location = lastInfos.get("sl");
				String date = lastInfos.get("smd");
				// The shl and shd values must be present, and only the string 1 turns a part on;
				// with both off the subtitle is blank.
				boolean show_location = lastInfos.get("shl").equals("1");
				boolean show_date = lastInfos.get("shd").equals("1");
				if (show_location && show_date)
					updateViews.setTextViewText(R.id.subtitle, Html
							.fromHtml("<i>" + label + location + " • "
									+ date + "</i>"));
				else if (show_location)
					updateViews.setTextViewText(R.id.subtitle, Html
							.fromHtml("<i>" + label + location + "</i>"));
				else if (show_date)
					updateViews.setTextViewText(R.id.subtitle, Html
							.fromHtml("<i>" + label + date + "</i>"));
				else
					updateViews.setTextViewText(R.id.subtitle, "");

				String dd = lastInfos.get("sd");
				String h = lastInfos.get("sh");
				String m = lastInfos.get("sm");
				String s = lastInfos.get("ss");
				String timeFormat = lastInfos.get("tf");

				// A non-empty days value means countdown data is present; otherwise the fields are
				// cleared and the separators and icon hidden.
				if (dd != null && !dd.equals("")) {
					// *************
					// COUNTDOWN
					// *************
					if (timeFormat != null && timeFormat.equals("DN")) {
						updateViews
								.setTextViewText(R.id.d, Html.fromHtml(context
										.getString(R.string.D)
										+ ": <font color=\"#ff0000\"><b>"
										+ dd
										+ "</b></font>"));
						updateViews
								.setTextViewText(R.id.h, Html.fromHtml(context
										.getString(R.string.H)
										+ ": <font color=\"#ff0000\"><b>"
										+ h
										+ "</b></font>"));
						updateViews
								.setTextViewText(R.id.m, Html.fromHtml(context
										.getString(R.string.m)
										+ ": <font color=\"#ff0000\"><b>"
										+ m
										+ "</b></font>"));
						updateViews
								.setTextViewText(R.id.s, Html.fromHtml(context
										.getString(R.string.s)
										+ ": <font color=\"#ff0000\"><b>"
										+ s
										+ "</b></font>"));
					} else {
						updateViews
								.setTextViewText(R.id.d, Html
										.fromHtml("<font color=\"#ff0000\"><b>"
												+ dd + "</b></font> "
												+ context.getString(R.string.D)));
						updateViews
								.setTextViewText(R.id.h, Html
										.fromHtml("<font color=\"#ff0000\"><b>"
												+ h + "</b></font> "
												+ context
														.getString(R.string.H)));
						updateViews
								.setTextViewText(R.id.m, Html
										.fromHtml("<font color=\"#ff0000\"><b>"
												+ m + "</b></font> "
												+ context
														.getString(R.string.m)));
						updateViews
								.setTextViewText(R.id.s, Html
										.fromHtml("<font color=\"#ff0000\"><b>"
												+ s + "</b></font> "
												+ context
														.getString(R.string.s)));
					}
					updateViews.setViewVisibility(R.id.separator_dh,
							View.VISIBLE);
					updateViews.setViewVisibility(R.id.separator_hm,
							View.VISIBLE);
					updateViews.setViewVisibility(R.id.separator_ms,
							View.VISIBLE);
					// The icon file is the si value plus .jpg for the 4x3 layout and .gif for the
					// other sizes.
					String fileBase = lastInfos.get("si")
							+ (layoutResourceId == R.layout.eltevia_layout_4x3 ? ".jpg"
									: ".gif");

					bitmapFactory.setImageViewBitmap(context, updateViews,
							R.id.raceIcon, fileBase);
				} else {
					// *************
					// WIDGET IS
					// NOT UP TO
					// DATE
					// *************
					updateViews.setTextViewText(R.id.d, "");
					updateViews.setTextViewText(R.id.h, "");
					updateViews.setTextViewText(R.id.m, "");
					updateViews.setTextViewText(R.id.s, "");
					updateViews.setViewVisibility(R.id.separator_dh,
							View.INVISIBLE);
					updateViews.setViewVisibility(R.id.separator_hm,
							View.INVISIBLE);
					updateViews.setViewVisibility(R.id.separator_ms,
							View.INVISIBLE);
					updateViews.setViewVisibility(R.id.raceIcon, View.INVISIBLE);
				}
			}
		} else {
			// ****************
			// WIDGET IS NOT
			// READY
			// ****************
			updateViews.setTextViewText(R.id.title, Html.fromHtml(context
					.getString(R.string.loading)));
			updateViews.setTextViewText(R.id.subtitle, "");
			updateViews.setTextViewText(R.id.d, "");
			updateViews.setTextViewText(R.id.h, "");
			updateViews.setTextViewText(R.id.m, "");
			updateViews.setTextViewText(R.id.s, "");
			updateViews.setViewVisibility(R.id.separator_dh, View.INVISIBLE);
			updateViews.setViewVisibility(R.id.separator_hm, View.INVISIBLE);
			updateViews.setViewVisibility(R.id.separator_ms, View.INVISIBLE);
			updateViews.setViewVisibility(R.id.raceIcon, View.INVISIBLE);
		}
		// The full update replaces the views that the host keeps, so it carries the click handlers
		// too. Failures are logged and swallowed so loops over several widgets keep going.
		onButtonsClick(context, updateViews, appWidgetId);
		try {
			appWidgetManager.updateAppWidget(appWidgetId, updateViews);
		} catch (RuntimeException e) {
			Log.d(TAG, "updateAppWidget error");
			e.printStackTrace();
		}
	}

	/**
	 * Stores the Bundle for all later updateAppWidget calls, then redraws each placed widget. Each
	 * widget first gets a view holding only the click handlers, then the full view from
	 * updateAppWidget.
	 */
	public static void updateAllWidgets(Context context, Bundle lastExtras) {
		extras = lastExtras;
		int[] appWidgetIds = getAppWidgetIds(context);
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		for (int i = 0; i < appWidgetIds.length; i++) {
			int appWidgetId = appWidgetIds[i];
			AppWidgetProviderInfo providerInfo = appWidgetManager
					.getAppWidgetInfo(appWidgetId);
			if (providerInfo == null)
				continue;
			int layoutResourceId = providerInfo.initialLayout;
			RemoteViews updateViews = new RemoteViews(context.getPackageName(),
					layoutResourceId);

			onButtonsClick(context, updateViews, appWidgetId);

			appWidgetManager.updateAppWidget(appWidgetId, updateViews);
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}

	/**
	 * Builds the Intent for one button of one widget. The data URI ends in id/button, so widget 7
	 * button 2 ends in .../7/2. Intent equality includes the data, so PendingIntents made with the
	 * same request code 0 still differ per widget and button.
	 */
	private static Intent createClickIntent(Context context, int id, int button) {
		lastContext = context;
		Intent intent = new Intent(context, ServiceStarterActivity.class);

		intent.setData(Uri.withAppendedPath(
				Uri.parse("ABCD://widget/id/"), id + "/" + button));

		intent.putExtra("widget_id", id);
		intent.putExtra("button", button);
		return intent;
	}


	/**
	 * Reuses the cached Intent for this id unless none exists or the Context differs from
	 * lastContext.
	 */
	protected static void onButton1Click(Context context, RemoteViews remoteViews, int id) {
		if (!context.equals(lastContext) || !button1Intents.containsKey(id)) {
			Intent intent = createClickIntent(context, id, 1);
			button1Intents.put(id, intent);
		}



		// From Android S a mutability flag is required, so FLAG_MUTABLE is used there and
		// FLAG_UPDATE_CURRENT on older releases.
		remoteViews.setOnClickPendingIntent(R.id.button1, PendingIntent
				.getActivity(context, 0, button1Intents.get(id),
						(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE :
								PendingIntent.FLAG_UPDATE_CURRENT)
				));
	}

	protected static void onButton2Click(Context context, RemoteViews remoteViews, int id) {
		if (!context.equals(lastContext) || !button2Intents.containsKey(id)) {
			Intent intent = createClickIntent(context, id, 2);
			button2Intents.put(id, intent);

		}

		remoteViews.setOnClickPendingIntent(R.id.button2, PendingIntent
				.getActivity(context, 0, button2Intents.get(id),
						(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE :
								PendingIntent.FLAG_UPDATE_CURRENT)));
	}

	/**
	 * Sets both handlers in this order. onButton1Click can update lastContext, so onButton2Click
	 * called right after with a new Context treats it as the last one and rebuilds only when no
	 * second-button Intent is cached for the id.
	 */
	protected static void onButtonsClick(Context context, RemoteViews remoteViews, int id) {
		onButton1Click(context, remoteViews, id);
		onButton2Click(context, remoteViews, id);
	}


	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// Starts the background service when ServiceStarterActivity reports it is not running,
		// then redraws only the ids passed in, handlers first and full view second as in
		// updateAllWidgets.
		if (!ServiceStarterActivity.isF1ServiceRunning()) {
			Log.d(TAG, "ElteViaProvider: start service");
			ElteViaService.startService(context);
		}
		for (int i = 0; i < appWidgetIds.length; i++) {
			int appWidgetId = appWidgetIds[i];
			AppWidgetProviderInfo providerInfo = appWidgetManager
					.getAppWidgetInfo(appWidgetId);
			if (providerInfo == null)
				continue;
			int layoutResourceId = providerInfo.initialLayout;
			RemoteViews updateViews = new RemoteViews(context.getPackageName(),
					layoutResourceId);
			Log.d(TAG, "onUpdate: " + appWidgetId);
			onButtonsClick(context, updateViews, appWidgetId);

			appWidgetManager.updateAppWidget(appWidgetId, updateViews);
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}

	/**
	 * For each deleted widget, removes the "Widget" plus id preference, which
	 * ElteViaRaceListActivity writes with the chosen session's time.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		for (int i = 0; i < appWidgetIds.length; i++) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(context);
			pref.edit().remove("Widget" + appWidgetIds[i]).commit();
		}
	}

}
