/*
 * Robolectric tests that drive the three widget providers, the configuration and race-list
 * activities, the service and its watchdog, with ShadowAppWidgetManager standing in for the home
 * screen. setUp seeds a two-race calendar timed from the current clock. Each test places widgets
 * through Host, fires updates, clicks or broadcasts, and advances ticks with Host.tick. It then
 * reads back either the views the home screen was last sent or the per-widget times Host.stored
 * returns. A widget must be placed before its provider's onUpdate runs, and the service must be
 * started before a tick changes a widget's text.
 */
package com.ElteVia;

import static com.ElteVia.Host.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The widgets with Robolectric as the home screen. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Captured once per test; race times and expected stored times are offsets from it, compared
     * in whole minutes where milliseconds pass during the test.
     */
    long now;
    AppWidgetManager manager;
    ShadowAppWidgetManager home;

    @Before
    public void setUp() throws Exception {
        now = System.currentTimeMillis();
        // Expected stored picks are two days before each race: "Later" at 10 days stores 8 days,
        // and "Next" at 3 days 5 minutes stores 1 day 5 minutes.
        Host.calendar(Host.race("Next", "next", now + 3 * DAY + 5 * 60000), Host.race("Later", "later", now + 10 * DAY));
        manager = AppWidgetManager.getInstance(Host.app());
        home = shadowOf(manager);
    }

    /**
     * Reads from the view tree the home screen last received for widget id, not from a live
     * widget.
     */
    private String text(int id, int view) {
        return ((TextView) home.getViewFor(id).findViewById(view)).getText().toString();
    }

    /**
     * Places the widget first so the manager knows it, then calls onUpdate on a fresh provider
     * instance with just that id, as the system would.
     */
    private int onUpdate(Class<? extends ElteViaProvider> provider, int infoXml) throws Exception {
        int id = Host.place(provider, infoXml);
        provider.getDeclaredConstructor().newInstance().onUpdate(Host.app(), manager, new int[] {id});
        return id;
    }

    @Test
    public void configurationStoresThePickAndReturnsTheId() throws Exception {
        Class<?>[] providers = {ElteVia4x1Provider.class, ElteVia1x1Provider.class, ElteVia4x3Provider.class};
        int[] infos = {R.xml.eltevia_4x1_info, R.xml.eltevia_1x1_info, R.xml.eltevia_4x3_info};
        // Same flow for each widget size. Item 1 is "Later", so the stored time is now plus 8
        // days; the title reads "Loading…" right after the pick because no tick has run yet.
        for (int i = 0; i < 3; i++) {
            int id = Host.place(providers[i], infos[i]);
            Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            ElteViaConfigActivity config = Robolectric.buildActivity(ElteViaConfigActivity.class, configure).setup().get();
            ListView list = config.findViewById(R.id.race_list);
            assertEquals(2, list.getAdapter().getCount());
            shadowOf(list).performItemClick(1);
            assertEquals((now + 8 * DAY) / 60000, Host.stored(id) / 60000);
            assertEquals("Loading…", text(id, R.id.title));
            assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
            assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        }
        // An intent without the configure action still carries an id, and cancelling it yields
        // RESULT_CANCELED and finishes.
        Intent configure = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, Host.place(ElteVia4x1Provider.class, R.xml.eltevia_4x1_info));
        ElteViaConfigActivity config = Robolectric.buildActivity(ElteViaConfigActivity.class, configure).setup().get();
        config.findViewById(R.id.cancelbtn).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
        assertTrue(config.isFinishing());
        // With no widget id extra at all, the activity finishes as soon as it is set up.
        assertTrue(Robolectric.buildActivity(ElteViaConfigActivity.class).setup().get().isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tickingWidgetsShowTheirSessionAndRaceIcon() throws Exception {
        // Replaces the calendar with one race so all three widgets show "Icon".
        Host.calendar(Host.race("Icon", "icon", now + 3 * DAY + 5 * 60000));
        int wide = onUpdate(ElteVia4x1Provider.class, R.xml.eltevia_4x1_info);
        int small = onUpdate(ElteVia1x1Provider.class, R.xml.eltevia_1x1_info);
        int large = onUpdate(ElteVia4x3Provider.class, R.xml.eltevia_4x3_info);
        assertEquals("Loading…", text(large, R.id.title));
        Host.startService();
        Host.tick(1);
        // The icon is GONE while no image file for the race exists in the cache dir.
        assertEquals(View.GONE, home.getViewFor(wide).findViewById(R.id.raceIcon).getVisibility());
        // Copies stub images named after the race key into the cache dir so the next tick finds
        // them there.
        for (String ext : new String[] {".jpg", ".gif"})
            Files.copy(new File("stubs/server/images/races/harbour" + ext).toPath(),
                    new File(Host.app().getCacheDir(), "icon" + ext).toPath(), StandardCopyOption.REPLACE_EXISTING);
        Host.tick(1);
        // Each widget laid out at its provider info's min size (mdpi px) shows these views whole.
        for (int[] w : new int[][] {{wide, 250, 40}, {small, 40, 40}, {large, 250, 180}}) {
            assertEquals("Icon", text(w[0], R.id.title));
            assertTrue(text(w[0], R.id.subtitle).startsWith("P1 • Loc Icon • "));
            // One day left, matching the stored-time offset: a race 3 days 5 minutes out counts
            // down from about 1 day 5 minutes.
            assertEquals("D: 1", text(w[0], R.id.d));
            View root = home.getViewFor(w[0]);
            ImageView icon = root.findViewById(R.id.raceIcon);
            // The 4x3 widget gets a 621 px wide bitmap and the other two a 64 px one.
            assertEquals(w[0] == large ? 621 : 64, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
            // Exact measure and layout at the min size make getGlobalVisibleRect report any
            // clipping. Every listed view must be fully visible, and any text layout must fit in
            // its view's height.
            root.measure(MeasureSpec.makeMeasureSpec(w[1], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(w[2], MeasureSpec.EXACTLY));
            root.layout(0, 0, w[1], w[2]);
            for (int id : new int[] {R.id.title, R.id.d, R.id.h, R.id.m, R.id.s, R.id.button1, R.id.button2, R.id.raceIcon}) {
                View v = root.findViewById(id);
                Rect r = new Rect();
                assertTrue(v.getGlobalVisibleRect(r) && r.width() == v.getWidth() && r.height() == v.getHeight()
                        && (!(v instanceof TextView) || ((TextView) v).getLayout().getHeight() <= v.getHeight()));
            }
        }

        Host.service.destroy();
        // A stopped service ticks no more.
        Host.tick(2);
        // After the service stops, the widget shows a restart prompt, clears the countdown and
        // makes the icon INVISIBLE rather than GONE.
        assertEquals("Tap to restart", text(wide, R.id.title));
        assertEquals("", text(wide, R.id.d));
        assertEquals(View.INVISIBLE, home.getViewFor(wide).findViewById(R.id.raceIcon).getVisibility());
    }

    @Test
    public void removedAndStaleWidgetKeysAreDropped() throws Exception {
        int kept = Host.place(ElteVia4x1Provider.class, R.xml.eltevia_4x1_info);
        int removed = Host.place(ElteVia4x1Provider.class, R.xml.eltevia_4x1_info);
        // Keys for a live widget, one about to be deleted, id -1 and an id the manager never
        // issued.
        for (String key : new String[] {"Widget" + kept, "Widget" + removed, "Widget-1", "Widget999"})
            Host.pref(key, now);
        // onDeleted removes the deleted widget's key; Host.stored reads 0 for a missing key.
        new ElteVia4x1Provider().onDeleted(Host.app(), new int[] {removed});
        assertEquals(0, Host.stored(removed));
        // Creating the service drops the key for 999, which the manager doesn't know, but leaves
        // -1 and the live widget's key.
        Robolectric.buildService(ElteViaService.class).create();
        assertEquals(now, Host.stored(kept));
        assertEquals(now, Host.stored(-1));
        assertEquals(0, Host.stored(999));
    }

    @Test
    public void buttonsStartTheServiceOrOpenTheScreens() throws Exception {
        int id = onUpdate(ElteVia4x1Provider.class, R.xml.eltevia_4x1_info);
        // Cleared so the next started-service check sees only what the click caused.
        shadowOf(Host.app()).clearStartedServices();
        home.getViewFor(id).findViewById(R.id.button1).performClick();
        // button1 routes through ServiceStarterActivity; with no service running, it starts the
        // service with the foreground extra.
        Intent button1 = shadowOf(Host.app()).getNextStartedActivity();
        Robolectric.buildActivity(ServiceStarterActivity.class, button1).setup();
        assertTrue(shadowOf(Host.app()).getNextStartedService().getBooleanExtra("foreground", false));

        Host.startService();
        Host.tick(1);
        // Now the service runs and the widget holds Later's time, so the same button opens
        // MainActivity, which shows "Later" after a tick.
        Host.pref("Widget" + id, now + 8 * DAY);
        Robolectric.buildActivity(ServiceStarterActivity.class, button1).setup();
        Intent main = shadowOf(Host.app()).getNextStartedActivity();
        MainActivity screen = Host.main(main).get();
        Host.tick(1);
        assertEquals("Later", ((TextView) screen.findViewById(R.id.title)).getText().toString());

        // The home screen rebuilds the widget from the last views it was sent.
        home.reconstructWidgetViewAsIfPhoneWasRotated(id);
        home.getViewFor(id).findViewById(R.id.button2).performClick();
        Robolectric.buildActivity(ServiceStarterActivity.class, shadowOf(Host.app()).getNextStartedActivity()).setup();
        Intent races = shadowOf(Host.app()).getNextStartedActivity();
        // button2 also passes through the starter activity and ends at the race list, carrying the
        // widget id.
        assertEquals(id, races.getIntExtra("widget_id", 0));
        ElteViaRaceListActivity list = Robolectric.buildActivity(ElteViaRaceListActivity.class, races).setup().get();
        list.findViewById(R.id.optionsbtn).performClick();
        assertEquals(PreferencesActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        shadowOf((ListView) list.findViewById(R.id.race_list)).performItemClick(0);
        // Item 0 is "Next", so the stored time becomes now plus 1 day 5 minutes, and the next tick
        // retitles the widget.
        assertEquals((now + DAY + 5 * 60000) / 60000, Host.stored(id) / 60000);
        Host.tick(1);
        assertEquals("Next", text(id, R.id.title));
    }

    @Test
    public void watchdogRestartsTheServiceOnlyWhenItStopped() throws Exception {
        Robolectric.buildActivity(ServiceStarterActivity.class).create().destroy();
        shadowOf(Host.app()).clearStartedServices();
        // With no recent tick recorded, a TIME_TICK broadcast leads to a service start; tick(0)
        // lets the broadcast be handled.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        Host.tick(0);
        assertNotNull(shadowOf(Host.app()).getNextStartedService());
        // Marking a tick as just happened makes the SCREEN_ON broadcast start nothing.
        ElteViaService.lastTick = System.currentTimeMillis();
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.tick(0);
        assertEquals(null, shadowOf(Host.app()).getNextStartedService());
    }
}
