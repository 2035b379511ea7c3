/*
 * A background service keeps a race calendar and its images on hand and feeds countdown data to
 * home-screen widgets and the main app. onCreate clears stale widget preferences, asks
 * RemoteFileProvider for the calendar and starts the Ticker. RemoteFileProvider reports each file
 * through onFileLoaded, which parses the calendar and starts image downloads. From then on each
 * tick builds a map from widget id (with -1 for the main app) to display strings, broadcasts it
 * locally and passes it to ElteViaProvider.updateAllWidgets. The image name and URL fields are
 * shared by all widgets, so they follow whichever race was looked up last.
 */
package com.ElteVia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ElteViaService extends Service implements RemoteFileListener
{
	private static final String TAG = ElteViaService.class.getSimpleName();
	/**
	 * Wall-clock milliseconds of the latest onTick; it is static, so it can be read without a
	 * service instance.
	 */
	public static long lastTick;
	/**
	 * onBind returns this binder, and bound clients reach the service through
	 * LocalBinder.getService.
	 */
	private final IBinder mBinder = new LocalBinder();

	private CalendarParser calendarParser;
	private RemoteFileProvider calendarProvider;
	private RemoteFileProvider imageProvider;
	private RemoteFileProvider imageIconProvider;
	private RemoteFileProvider imageSmallProvider;
	private File localDir;
	private String localCalendarFile = "calendar.xml";
	/**
	 * Every remote URL is built from this base, which the "eltevia.server" system property can
	 * override; it is read once, when the service object is created.
	 */
	private String server = System.getProperty("eltevia.server", "https://www.sample-host.example");
	private String remoteCalendarURL = server + "/calendar.xml";
	/**
	 * The image names and URLs start as null and are filled in once a current race is found; a
	 * null name never equals a new name, so the first race always triggers the downloads.
	 */
	private String localImageFile;
	private String localImageIcon;
	private String localImageSmall;
	private String remoteImageURL;
	private String remoteImageIconURL;
	private String remoteImageSmallURL;
	private boolean calendarLoaded = false;
	private boolean imagesAndIconLoaded = false;
	private long lastLoadedCalendar = 0;
	private long lastCheckedImage = 0;
	/**
	 * Counts down 60 seconds and ticks every second; onFinish starts it again, so onTick keeps
	 * running about once a second.
	 */
	private Ticker ticker = new Ticker(1000 * 60, 1000);
	private Handler handler;
	/**
	 * Set from the "foreground" extra in onStartCommand and false until then.
	 */
	boolean foreground;

	/**
	 * A smallIcon or color of -1, or a null argument, leaves that field unset. On API 26+ the
	 * channel is created on every call; creating a channel with an existing id is allowed by the
	 * platform, so repeated calls are harmless.
	 */
	private static Notification buildNotification(Context context, String contentTitle, String contentText, int smallIcon, Bitmap largeIcon, NotificationCompat.Style style, int color, PendingIntent resultPendingIntent) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		if(contentTitle != null) {
			mBuilder.setContentTitle(contentTitle);
		}
		if(contentText != null) {
			mBuilder.setContentText(contentText);
		}
		if(smallIcon != -1) {
			mBuilder.setSmallIcon(smallIcon);
		}
		if(largeIcon != null) {
			mBuilder.setLargeIcon(largeIcon);
		}
		if(style != null) {
			mBuilder.setStyle(style);
		}
		if(color != -1) {
			mBuilder.setColor(color);
		}
    	if(resultPendingIntent != null) {
    		mBuilder.setContentIntent(resultPendingIntent);
    	}
		mBuilder.setOngoing(true);
		if(ElteViaService.hasForegroundService()) {
			mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
			mBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel channel = new NotificationChannel("com.ElteVia", "Ongoing Notification", NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mBuilder.setChannelId("com.ElteVia");
			notificationManager.createNotificationChannel(channel);
		}

		return mBuilder.build();
	}

	private PendingIntent buildNotificationSettingsIntent() {
		// Opens the notification settings of this app
		Intent resultIntent = new Intent();
		// API 26+ uses the public settings action with EXTRA_APP_PACKAGE, while API 21 to 25 uses
		// the same action string with the "app_package" and "app_uid" extras; older versions fall
		// back to the app details screen.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
			resultIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			resultIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			resultIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
			resultIntent.putExtra("app_package", getPackageName());
			resultIntent.putExtra("app_uid", getApplicationInfo().uid);
		} else {
			resultIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			resultIntent.setData(Uri.parse("package:" + getPackageName()));
		}
		// NEW_TASK is needed because the activity is launched from a notification and not from an
		// activity context.
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		
		// From API 31 a PendingIntent must declare its mutability, or creating it throws. An
		// implicit intent must be immutable, so other apps can't alter it.
		return PendingIntent.getActivity(this, 0, resultIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);
	}

	/**
	 * Runs in the foreground only when the platform is API 26+ and the start intent asked for it;
	 * otherwise stopForeground(true) drops any earlier notification.
	 */
	private void startF1Service()
	{
		Log.d(TAG, "startF1Service");
		if(ElteViaService.hasForegroundService() && foreground) {
			int icon = R.drawable.notification;
			Bitmap largeIcon = null;
			NotificationCompat.Style style = null;
			int color = -1;
			Notification mNotification = buildNotification(this, null, "One Widget is running. Tap to hide.", icon, largeIcon, style, color, buildNotificationSettingsIntent());
			// The fixed id 123 makes repeated calls replace the same notification. On API 26+ a
			// service started with startForegroundService must call startForeground soon after,
			// which this covers because startService always sends foreground=true.
			startForeground(123, mNotification);
		} else {
			stopForeground(true);
		}
	}
	
	/**
	 * Any exception from starting the service is printed and swallowed, so callers never see a
	 * failed start.
	 */
	public static void startService(Context context)
	{
		Log.d(TAG, "startService");
		try {
			Intent intent = new Intent(context, ElteViaService.class);
			intent.putExtra("foreground", true);
			if(ElteViaService.hasForegroundService()) {
				Log.d(TAG, "startService (foreground)");
				context.startForegroundService(intent);
			} else {
				Log.d(TAG, "startService (normal - no foreground)");
				context.startService(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keys of the form "Widget<id>" hold one timestamp per widget. Example: with keys Widget5,
	 * Widget7 and Widget-1 and current widget ids {7}, only Widget5 is removed. A
	 * NullPointerException anywhere ends the cleanup silently.
	 */
	@SuppressWarnings("deprecation")
	public void cleanupPreferences() {
		// Clean up any preference for widgets that no longer exist
		try {
			Map<String, ?> prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getAll();
			// Loop through existing set of widgets
			if(prefs.size() > 0) {
				int[] w = ElteViaProvider.getAppWidgetIds(getApplicationContext());
				// For every preference starting with "Widget" (except "Widget-1", which is for the main app)
				for (String pref : prefs.keySet()) {
					if(!pref.startsWith("Widget") || pref.equals("Widget-1")) {
						continue;
					}
					// Check if the current app widget ids contains the one in the preference
					boolean stillExists = false;
					for(int i=0; i < w.length; i++) {
						if(pref.equals("Widget" + w[i])) {
							stillExists = true;
							break;
						}
					}
					if(!stillExists) {
						// This preference is referencing a widget that no longer exists, so it can be removed
						Log.d(TAG, "Remove stray widget ID: " + pref);
						PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().remove(pref).commit();
					}
				}
			}
		} catch(NullPointerException e) { }
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.d(TAG, "onCreate");
		
		// Clean up preferences
		cleanupPreferences();

		// localDir must be set before loadCalendar, because every RemoteFileProvider is created
		// with it.
		localDir = getCacheDir();
		// Load calendar
		loadCalendar();

		// Start timer
		ticker.cancel();
		// The Ticker is cancelled first, so start always begins a fresh 60-second round.
		ticker.start();
	}


	/**
	 * "ts" holds the send time in milliseconds and "infos" holds the per-id map, which goes into
	 * the extra as a Serializable HashMap.
	 */
	private Intent getBroadcastIntent(HashMap<Integer, HashMap<String, String>> infos) {
		// Send broadcast with updated intent
		Intent intent = new Intent("com.eltevia.intent.action.SERVICE_TICK");
		intent.putExtra("ts", (new Date()).getTime());
		intent.putExtra("infos", infos);
		return intent;
	}


	@Override
	public void onDestroy()
	{
		Log.d(TAG, "onDestroy");
		ticker.cancel();

		HashMap<Integer, HashMap<String, String>> infos = createIntentInfos();
		int[] w = ElteViaProvider.getAppWidgetIds(getApplicationContext());
		// Loop through existing set of widgets, and show stopping
		for(int i=0; i < w.length; i++) {
			// Each widget gets only the restart text in the "st" slot; the other slots are empty
			// and both show flags are "0". The main app entry (-1) is not sent.
			HashMap<String, String> info = createIntentInfo(new String[]{"", getString(R.string.restart), "", "", "", "", "", "", "", "", "", "0", "0"});
			addIntentInfo(infos, w[i], info);
		}
		Intent intent = getBroadcastIntent(infos);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		ElteViaProvider.updateAllWidgets(this, intent.getExtras());
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}


	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		Log.d(TAG, "onStartCommand");

		// START_REDELIVER_INTENT makes the system redeliver the last start intent after the
		// process is killed, so the foreground extra is read again.
		super.onStartCommand(intent, flags, startId);

		Bundle extras = intent.getExtras();
		if(extras != null) {
			foreground = extras.getBoolean("foreground");
		}
		Log.d(TAG, "onStartCommand: foreground = " + foreground);
		startF1Service();
		// onFileLoaded posts its toast through this handler, so a calendar message can be shown
		// only after onStartCommand has run; each start command replaces it.
		handler = new Handler();

		return START_REDELIVER_INTENT;
	}

	/**
	 * The provider is created once and reused. Its result comes back through onFileLoaded, because
	 * this service is passed in as the listener.
	 */
	private void loadCalendar()
	{
		// Instantiate file provider for calendar
		if(calendarProvider == null) {
			calendarProvider = new RemoteFileProvider(localDir, localCalendarFile, remoteCalendarURL, getAssets(), this);
		}
		// Get the file
		calendarProvider.getFile();
	}
	
	/**
	 * One provider is kept per image kind and is retargeted to the new name and URL. The caller
	 * must store the returned provider, because a null argument creates a new one.
	 */
	private RemoteFileProvider loadImage(RemoteFileProvider _rfp, String _localFile, String _remoteURL)
	{
		// Instantiate or reuse file provider for image
		if(_rfp == null) {
			_rfp = new RemoteFileProvider(localDir, _localFile, _remoteURL, getAssets(), this);
		} else {
			_rfp.setLocalFile(_localFile);
			_rfp.setRemoteURL(_remoteURL);
		}
		// Get the file
		_rfp.getFile();
		
		return _rfp;
	}

	/**
	 * Migrates the old single "include_practices" key: when it is true, the four newer keys are
	 * set to true and the old key is removed. Each newer key defaults to true. The result order is
	 * practice 1, practice 2, practice 3, qualifying.
	 */
	public boolean[] getIncludePractices() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ElteViaService.this.getApplicationContext());
		boolean p = pref.getBoolean("include_practices", false);
		if(p) {
			pref.edit().putBoolean("include_practice1", true).commit();
			pref.edit().putBoolean("include_practice2", true).commit();
			pref.edit().putBoolean("include_practice3", true).commit();
			pref.edit().putBoolean("include_qualifying", true).commit();
			pref.edit().remove("include_practices").commit();
		}
		boolean fp1 = pref.getBoolean("include_practice1", true);
		boolean fp2 = pref.getBoolean("include_practice2", true);
		boolean fp3 = pref.getBoolean("include_practice3", true);
		boolean q = pref.getBoolean("include_qualifying", true);
		return new boolean[] {fp1, fp2, fp3, q};
	}
	
	@Override
	public void onFileLoaded(File file, String onRemoteLoadedMessage) {
		
		// The name matched here is the literal "calendar.xml", the same value as
		// localCalendarFile.
		if(file == null) {
			return;
		}
		// Only the calendar file is parsed; the images count as loaded once the main image that
		// getImage hands to the main app has arrived.
		if(file.getName().equals("calendar.xml")) {
			// Instantiate calendar parser and parse calendar
			calendarParser = new CalendarParser(file);
			calendarParser.parseCalendar();

			// Start downloading all necessary images
			int[] w = ElteViaProvider.getAppWidgetIds(getApplicationContext());
			for(int i=0; i < w.length; i++) {
				// Each widget's timestamp comes from its "Widget<id>" preference, defaulting to 0.
				long timestamp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("Widget"+w[i], 0);
				Race race = Race.getCurrentRace(calendarParser.getRaces(), timestamp, getIncludePractices());
				if(race != null) {

					// For an image base "x" the files are x.jpg, x.gif and x-s.gif under server +
					// "/images/races/"; each is requested only when its name differs from the one
					// already held.
					String _str = race.getImage()+".jpg";
					if(!_str.equals(localImageFile)) {
						// The loaded flag is cleared only when the main image changes; it is set
						// again only when a file named localImageFile arrives.
						imagesAndIconLoaded = false;
						localImageFile = _str;
						remoteImageURL = server + "/images/races/" + localImageFile;
						imageProvider = loadImage(imageProvider, localImageFile, remoteImageURL);
					}
					_str = race.getImage()+".gif";
					if(!_str.equals(localImageIcon)) {
						localImageIcon = _str;
						remoteImageIconURL = server + "/images/races/" + localImageIcon;
						imageIconProvider = loadImage(imageIconProvider, localImageIcon, remoteImageIconURL);
					}
					_str = race.getImage()+"-s.gif";
					if(!_str.equals(localImageSmall)) {
						localImageSmall = _str;
						remoteImageSmallURL = server + "/images/races/" + localImageSmall;
						imageSmallProvider = loadImage(imageSmallProvider, localImageSmall, remoteImageSmallURL);
					}
				}
			}

			calendarLoaded = true;
			// getCurrentRace measures the 24-hour reload from this time.
			lastLoadedCalendar = (new Date()).getTime();

			// A non-empty message is present only after refreshCalendar set it; the toast is
			// posted through the handler created in onStartCommand.
			if(onRemoteLoadedMessage != null && onRemoteLoadedMessage.length() > 0) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), onRemoteLoadedMessage, Toast.LENGTH_SHORT).show();
					}
				});
			}

		} else if (file.getName().equals(localImageFile)) {
			// Only the main .jpg sets the flag; the .gif icons are not checked.
			imagesAndIconLoaded = true;
		}
	}
	
	private Race getCurrentRace(Long timestamp) {
		// Stays null until onFileLoaded has parsed a calendar.
		if(!calendarLoaded) {
			return null;
		}
		// Check if calendar file needs reloading
		if (((new Date()).getTime() - lastLoadedCalendar) > (24*60*60*1000)) {
			loadCalendar();
		}

		Race currentRace = Race.getCurrentRace(calendarParser.getRaces(), timestamp, getIncludePractices());
		if(currentRace == null) {
			return null;
		}

		String _str = currentRace.getImage() + ".jpg";
		if(!_str.equals(localImageFile)) {
			imagesAndIconLoaded = false;
			localImageFile = _str;

			remoteImageURL = server + "/images/races/" + localImageFile;
			imageProvider = loadImage(imageProvider, localImageFile, remoteImageURL);
		}
		_str = currentRace.getImage()+".gif";
		if(!_str.equals(localImageIcon)) {
			localImageIcon = _str;
			remoteImageIconURL = server + "/images/races/" + localImageIcon;
			imageIconProvider = loadImage(imageIconProvider, localImageIcon, remoteImageIconURL);
		}
		_str = currentRace.getImage()+"-s.gif";
		if(!_str.equals(localImageSmall)) {
			localImageSmall = _str;
			remoteImageSmallURL = server + "/images/races/" + localImageSmall;
			imageSmallProvider = loadImage(imageSmallProvider, localImageSmall, remoteImageSmallURL);
		}

		return currentRace;
	}

	/**
	 * Returns the main image file name only once it has loaded; before that it returns null and
	 * retries all three downloads at most once every 10,000 ms.
	 */
	private String getImage() {
		if(!imagesAndIconLoaded) {
			if ( (new Date()).getTime() - lastCheckedImage > (10*1000) ) {
				lastCheckedImage = (new Date()).getTime();
				// Check if image files needs reloading
				imageProvider = loadImage(imageProvider, localImageFile, remoteImageURL);
				imageIconProvider = loadImage(imageIconProvider, localImageIcon, remoteImageIconURL);
				imageSmallProvider = loadImage(imageSmallProvider, localImageSmall, remoteImageSmallURL);
			}
			return null;
		}
		return localImageFile;
	}
	
	/**
	 * The message set here makes onFileLoaded show a toast; refreshFile is used here, where
	 * loadCalendar uses getFile.
	 */
	public void refreshCalendar() {
		// Instantiate file provider for calendar
		if(calendarProvider == null) {
			calendarProvider = new RemoteFileProvider(localDir, localCalendarFile, remoteCalendarURL, getAssets(), this);
		}
		// Get the file
		calendarProvider.setOnRemoteLoadedMessage(getString(R.string.calendar_updated));
		calendarProvider.refreshFile();
	}

	public class LocalBinder extends Binder
	{
		ElteViaService getService()
		{
			return ElteViaService.this;
		}
	}


	private class Ticker extends CountDownTimer
	{
		public Ticker(long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish()
		{
			// Starting the timer again from onFinish keeps the once-a-second ticks going.
			ElteViaService.this.ticker.start();
		}

		@Override
		public void onTick(long millisUntilFinished)
		{
			lastTick = (new Date()).getTime();

			HashMap<Integer, HashMap<String, String>> infos = createIntentInfos();
			int[] w = ElteViaProvider.getAppWidgetIds(getApplicationContext());
			// Loop through existing set of widgets
			String lang = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("lang", "en");
			boolean show_location = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("show_location", true);
			boolean show_date = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("show_date", true);
			String time_format = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("time_format", "DN");
			for(int i=0; i < w.length; i++) {
				long timestamp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("Widget"+w[i], 0);
				Race race = getCurrentRace(timestamp);
				if(race != null) {
							
					// The 13 values line up by position with intentExtrasKeys, and widgets receive
					// the race image base name in the "si" slot.
					HashMap<String, String> info = createIntentInfo(new String[]{race.getLabel(), race.getTitle(lang), race.getDays(), race.getHours(), race.getMinutes(), race.getSeconds(), time_format, race.getImage(), race.getLocation(), race.getCountry(), ElteViaProvider.getFormattedDate(race.getDate(), lang), show_location ? "1" : "0", show_date ? "1" : "0"});
					addIntentInfo(infos, w[i], info);
				}
			}
			// Do the same as above for the main app itself
			long timestamp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("Widget-1", (new Date()).getTime());
			Race race = getCurrentRace(timestamp);
			if(race  != null) {
				HashMap<String, String> info = createIntentInfo(new String[]{race.getLabel(), race.getTitle(lang), race.getDays(), race.getHours(), race.getMinutes(), race.getSeconds(), time_format, getImage(), race.getLocation(), race.getCountry(), ElteViaProvider.getFormattedDate(race.getDate(), lang), show_location ? "1" : "0", show_date ? "1" : "0"});
				addIntentInfo(infos, -1, info);
			}

			// Send broadcast with updated intent
			Intent intent = getBroadcastIntent(infos);
			LocalBroadcastManager.getInstance(ElteViaService.this).sendBroadcast(intent);

			// Update widgets
			ElteViaProvider.updateAllWidgets(ElteViaService.this, intent.getExtras());

		}
	}

	/**
	 * createIntentInfo reads one value per key by index, so every values array needs at least 13
	 * entries or it throws ArrayIndexOutOfBoundsException.
	 */
	private String[] intentExtrasKeys = new String[] {"slb", "st", "sd", "sh", "sm", "ss", "tf", "si", "sl", "sc", "smd", "shl", "shd"};

	@SuppressWarnings("deprecation")
	private HashMap<Integer, HashMap<String, String>> createIntentInfos() {
		return new HashMap<Integer, HashMap<String, String>>();
	}

	private HashMap<String, String> createIntentInfo(String[] values) {
		HashMap<String, String> intentInfo = new HashMap<String, String>();
		for(int i=0; i < intentExtrasKeys.length; i++) {
			intentInfo.put(intentExtrasKeys[i], values[i]);
		}
		return intentInfo;
	}

	@SuppressWarnings("deprecation")
	private void addIntentInfo(HashMap<Integer, HashMap<String, String>> infos, Integer key, HashMap<String, String> info) {
		// Putting a key that is already present replaces the earlier entry for that id.
		infos.put(key, info);
	}

	/**
	 * Returns true on API 26+, the same level that needs notification channels and
	 * startForegroundService.
	 */
	private static boolean hasForegroundService() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}


}
