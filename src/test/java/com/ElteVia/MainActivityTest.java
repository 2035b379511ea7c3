/*
 * Robolectric tests of the main screen as the launcher starts it, with the service bound through
 * Host. Each test writes the cached calendar first and opens the screen or one it links to. It
 * then checks the title, countdown or the screen that a menu item opens: about, race list,
 * preferences, exit and online calendar update. It also checks the race image download. Tests that
 * use the loopback server stop it afterwards.
 */
package com.ElteVia;

import static com.ElteVia.Host.DAY;
import static com.ElteVia.Host.HOUR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The main screen and what its menu opens. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * now is fixed once per test, so race times and expected countdowns come from the same
     * instant.
     */
    long now;
    String next, later;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        now = System.currentTimeMillis();
        // Next's P1 is one day and five minutes ahead, and Later's weekend starts eight days
        // ahead.
        next = Host.race("Next", "next", now + 3 * DAY + 5 * 60000);
        later = Host.race("Later", "later", now + 10 * DAY);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private MainActivity start() {
        // Host.main creates and binds the service. Two seconds of ticks let it run before the
        // screen is read.
        main = Host.main(Host.launcher()).get();
        Host.tick(2);
        return main;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void showsNextSessionAndCountdownOnceTheServiceTicks() throws Exception {
        // The past race is skipped. Next's P1 is 1 day, 0 hours and 5 minutes away, which gives
        // Days: 1 and Hours: 0 in the default DN format.
        Host.calendar(Host.race("Past", "past", now - DAY), next);
        start();
        assertEquals("Next", text(R.id.title));
        assertTrue(text(R.id.subtitle).startsWith("P1 • Loc Next • "));
        assertEquals("Days: 1", text(R.id.textView_d));
        assertEquals("Hours: 0", text(R.id.textView_h));
    }

    @Test
    public void aboutShowsNameAndVersion() throws Exception {
        Host.calendar(next);
        Host.menu(start(), R.id.menu_about);
        Intent about = shadowOf(main).getNextStartedActivity();
        ViewGroup content = Robolectric.buildActivity(AboutActivity.class, about).setup().get().findViewById(android.R.id.content);
        // The about screen's content is a single TextView with the name and version.
        assertEquals("ElteVia 8.0.2", ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void racesPickCountsDownToThatSessionAndIsPreselectedAfter() throws Exception {
        Host.calendar(next, later);
        Host.menu(start(), R.id.menu_races);
        Intent races = shadowOf(main).getNextStartedActivity();
        // The main screen passes widget id -1, so the pick is stored under the key Widget-1.
        assertEquals(-1, races.getIntExtra("widget_id", 0));
        ElteViaRaceListActivity list = Robolectric.buildActivity(ElteViaRaceListActivity.class, races).setup().get();
        ListView lv = list.findViewById(R.id.race_list);
        assertEquals(2, lv.getAdapter().getCount());
        // The list has one entry per weekend. Picking Later stores its P1 time, now + 8 days,
        // compared in minutes.
        assertTrue(lv.getAdapter().getItem(1).toString().startsWith("Later • "));
        shadowOf(lv).performItemClick(1);
        assertTrue(list.isFinishing());
        assertEquals((now + 8 * DAY) / 60000, Host.stored(-1) / 60000);
        // After a tick, the main screen counts down to the picked weekend.
        Host.tick(1);
        assertEquals("Later", text(R.id.title));

        list = Robolectric.buildActivity(ElteViaRaceListActivity.class, races).setup().get();
        lv = list.findViewById(R.id.race_list);
        // When reopened, the list marks the stored choice with a red background.
        assertEquals(Color.RED, ((ColorDrawable) lv.getAdapter().getView(1, null, lv).getBackground()).getColor());
        list.findViewById(R.id.cancelbtn).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void raceListSkipsSwitchedOffSessionsAndClosesWithNothingToList() throws Exception {
        Host.calendar(next);
        Host.pref("include_practice1", false);
        Host.pref("include_practice2", false);
        Intent races = new Intent(Host.app(), ElteViaRaceListActivity.class).putExtra("widget_id", -1);
        ElteViaRaceListActivity list = Robolectric.buildActivity(ElteViaRaceListActivity.class, races).setup().get();
        assertEquals(View.GONE, list.findViewById(R.id.optionsbtn).getVisibility());
        shadowOf((ListView) list.findViewById(R.id.race_list)).performItemClick(0);
        // With P1 and P2 switched off, picking the only entry stores P3, two days and five minutes
        // ahead.
        assertEquals((now + 2 * DAY + 5 * 60000) / 60000, Host.stored(-1) / 60000);

        Host.calendar(Host.race("Past", "past", now - DAY));
        // With only past races there is nothing to list, so the screen finishes at once.
        assertTrue(Robolectric.buildActivity(ElteViaRaceListActivity.class, races).setup().get().isFinishing());
    }

    @Test
    public void preferencesChangesReachTheScreenAndReturnToIt() throws Exception {
        Host.calendar(next, later);
        Host.menu(start(), R.id.menu_preferences);
        PreferencesStarterActivity starter = Robolectric.buildActivity(PreferencesStarterActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // PreferencesStarterActivity opens the preferences for a result.
        Intent prefsIntent = shadowOf(starter).getNextStartedActivityForResult().intent;
        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class, prefsIntent).setup().get();
        ListPreference lang = (ListPreference) prefs.findPreference("lang");
        ListPreference format = (ListPreference) prefs.findPreference("time_format");
        assertEquals("en", lang.getValue());
        assertEquals("DN", format.getValue());
        // Defaults: English, DN format and every checkbox on.
        for (String key : new String[] {"show_location", "show_date", "include_practice1", "include_practice2", "include_practice3", "include_qualifying"})
            assertTrue(key, ((CheckBoxPreference) prefs.findPreference(key)).isChecked());

        lang.setValue("de");
        format.setValue("ND");
        ((CheckBoxPreference) prefs.findPreference("show_location")).setChecked(false);
        ((CheckBoxPreference) prefs.findPreference("include_practice1")).setChecked(false);
        ((CheckBoxPreference) prefs.findPreference("include_practice2")).setChecked(false);
        // The values set above are already stored. Even a cancelled result leads back to the main
        // screen, and the starter finishes.
        shadowOf(starter).receiveResult(prefsIntent, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(MainActivity.class.getName(), shadowOf(starter).getNextStartedActivity().getComponent().getClassName());
        assertTrue(starter.isFinishing());

        Host.tick(1);
        // The title comes from Title-de. With P1 and P2 off, the next session is P3 at two days
        // and five minutes away. ND puts the number before Days, and the hidden location leaves
        // only session and date.
        assertEquals("Next DE", text(R.id.title));
        assertTrue(text(R.id.subtitle), text(R.id.subtitle).matches("P3 • \\d+\\. \\S+ • .*"));
        assertEquals("2 Days", text(R.id.textView_d));

        ((CheckBoxPreference) prefs.findPreference("show_date")).setChecked(false);
        ((CheckBoxPreference) prefs.findPreference("include_practice3")).setChecked(false);
        ((CheckBoxPreference) prefs.findPreference("include_qualifying")).setChecked(false);
        Host.tick(1);
        // With date and location hidden the subtitle is empty. With P3 and Q also off, the
        // countdown runs to the race, three days away.
        assertEquals("", text(R.id.subtitle));
        assertEquals("3 Days", text(R.id.textView_d));
    }

    @Test
    public void exitClosesTheScreen() throws Exception {
        Host.calendar(next);
        Host.menu(start(), R.id.menu_exit);
        // Exit finishes the main screen.
        assertTrue(main.isFinishing());
    }

    @Test
    public void updateCalendarOnlineDownloadsTheServedCalendar() throws Exception {
        File cached = Host.calendar(next);
        // The served weekend's P1 is six hours away, earlier than Next's, so it takes the title
        // once the update lands.
        String served = "<Calendar>" + Host.race("Served", "served", now + 2 * DAY + 6 * HOUR) + next + "</Calendar>";
        Host.serve(served);
        Host.menu(start(), R.id.menu_update);
        // The download runs off the main thread, so await idles the looper until the success toast
        // appears.
        Host.await(() -> "Calendar updated".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Calendar updated", ShadowToast.getTextOfLatestToast());
        assertEquals(served, Files.readString(cached.toPath()));
        Host.tick(1);
        assertEquals("Served", text(R.id.title));
    }

    @Test
    public void updateCalendarOfflineSaysNoNetworkAndKeepsTheCalendar() throws Exception {
        File cached = Host.calendar(next);
        String before = Files.readString(cached.toPath());
        start();
        // With no active network, the update shows a toast without downloading and leaves the file
        // as it was.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Host.menu(main, R.id.menu_update);
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        assertEquals(before, Files.readString(cached.toPath()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void raceImageIsDownloadedAndShown() throws Exception {
        Host.calendar(Host.race("Harbour", "harbour", now + 3 * DAY));
        // Passing null serves files from stubs/server only, including the race image.
        Host.serve(null);
        main = Host.main(Host.launcher()).get();
        ImageView image = main.findViewById(R.id.imageView1);
        File jpg = new File(main.getCacheDir(), "harbour.jpg");
        // Waits until the cached jpg has the stub's full length, then ticks until the view has a
        // drawable.
        Host.await(() -> jpg.length() == new File("stubs/server/images/races/harbour.jpg").length());
        Host.await(() -> {
            Host.tick(1);
            return image.getDrawable() != null;
        });
        assertNotNull(image.getDrawable());
        // Each channel of the bgtop band's colour is checked within 3 of the expected value.
        int band = ((ColorDrawable) main.findViewById(R.id.bgtop).getBackground()).getColor();
        assertEquals(0x14, Color.red(band), 3);
        assertEquals(0x28, Color.green(band), 3);
        assertEquals(0x5A, Color.blue(band), 3);
    }
}
