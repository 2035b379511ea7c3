/*
 * Robolectric tests for what follows an app update. The package-replaced broadcast posts a news
 * notification and puts the bundled calendar back in the cache. The news screen shows once and
 * records the version. The service runs in the foreground with an ongoing notification and can
 * leave it again. The tests share the default shared preferences and the cached calendar through
 * Host's static helpers.
 */
package com.ElteVia;

import static com.ElteVia.Host.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** App update, news screen and the service's notification. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Host.app());
    }

    /**
     * Reads the calendar.xml asset in full, so a test can tell whether the cached file now holds
     * the bundled copy.
     */
    private String bundledCalendar() throws Exception {
        try (InputStream in = Host.app().getAssets().open("calendar.xml")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void appUpdatedPostsNewsOnceAndRefreshesTheCalendar() throws Exception {
        // Host.calendar writes an empty calendar, so a later match with the asset shows that the
        // broadcast restored the bundled copy.
        File cached = Host.calendar();
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        Host.app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(Host.app().getPackageName()));
        // Idling the main looper with no delay runs the work that the broadcast queued.
        Host.tick(0);
        // The news notification uses id 2 and the com.ElteVia.high channel, and it opens
        // NewsActivity.
        Notification news = notifications.getNotification(2);
        assertEquals("ElteVia updated", news.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("com.ElteVia.high", news.getChannelId());
        assertEquals(NewsActivity.class.getName(), shadowOf(news.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(bundledCalendar(), Files.readString(cached.toPath()));

        // Second round: LastVersion holds 80002, the value the news screen stores for this
        // version. No news is posted, but the calendar is still refreshed.
        manager.cancelAll();
        // Empties the cached calendar again so the refresh can be seen.
        Host.calendar();
        Host.pref("LastVersion", 80002L);
        Host.app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(Host.app().getPackageName()));
        Host.tick(0);
        assertEquals(0, notifications.size());
        assertEquals(bundledCalendar(), Files.readString(cached.toPath()));
    }

    @Test
    public void newsScreenShowsNewsOnceThenOpensTheMainScreen() throws Exception {
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        // The news text starts with the current version heading. Pressing OK stores 80002 as
        // LastVersion and opens the main screen.
        assertTrue(((TextView) news.findViewById(R.id.news)).getText().toString().startsWith("Version 8.0.2"));
        news.findViewById(R.id.okbtn).performClick();
        assertEquals(80002, prefs().getLong("LastVersion", 0));
        assertEquals(MainActivity.class.getName(), shadowOf(news).getNextStartedActivity().getComponent().getClassName());
        assertTrue(news.isFinishing());

        // With LastVersion stored, a second news screen finishes at once and never inflates its
        // layout, so R.id.news is absent.
        news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        assertTrue(news.isFinishing());
        assertNull(news.findViewById(R.id.news));
    }

    @Test
    public void serviceRunsInTheForegroundWhenStartedFromAWidgetAndMigratesTheOldPreference() throws Exception {
        Host.calendar(Host.race("Next", "next", System.currentTimeMillis() + 3 * DAY));
        // The old include_practices key is set next to include_practice2=false so the migration
        // can be checked.
        Host.pref("include_practices", true);
        Host.pref("include_practice2", false);
        // The static startService only queues the start intent. Host.startService then creates the
        // service and delivers that intent.
        ElteViaService.startService(Host.app());
        ElteViaService service = Host.startService();
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        // The foreground notification is ongoing, and its immutable content intent opens this
        // app's notification settings.
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent settings = shadowOf(ongoing.contentIntent).getSavedIntent();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.ElteVia", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertTrue(ongoing.contentIntent.isImmutable());
        assertFalse(shadowOf(service).isForegroundStopped());

        // After a one-second tick, the old value true has moved to include_practice2 and the old
        // key is gone.
        Host.tick(1);
        assertTrue(prefs().getBoolean("include_practice2", false));
        assertFalse(prefs().contains("include_practices"));

        // A start intent with foreground=false takes the service out of the foreground. Start id 2
        // follows the first start's id 1.
        Host.service.withIntent(new Intent(Host.app(), ElteViaService.class).putExtra("foreground", false)).startCommand(0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
