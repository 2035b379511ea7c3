package com.ElteVia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.PopupMenu;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Test helper: plays the host's part for the app under Robolectric (calendar in the cache folder,
 * the started service and its binding) and serves stubs/server on loopback.
 */
final class Host {
    static final long HOUR = 3600000L, DAY = 24 * HOUR;
    static ServiceController<ElteViaService> service;
    static HttpServer server;
    static int widgets;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A race weekend of the calendar: p1, p2, p3 and q one to two days before the race. */
    static String race(String title, String image, long race) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        long[] at = {race - 2 * DAY, race - 2 * DAY + 3 * HOUR, race - DAY, race - DAY + 3 * HOUR, race};
        String[] tag = {"Date-p1", "Date-p2", "Date-p3", "Date-q", "Date"};
        StringBuilder s = new StringBuilder("<Race><Title>" + title + "</Title><Title-de>" + title + " DE</Title-de>");
        for (int i = 0; i < 5; i++)
            s.append("<").append(tag[i]).append(">").append(f.format(at[i])).append("</").append(tag[i]).append(">");
        return s.append("<Image>").append(image).append("</Image><Location>Loc ").append(title)
                .append("</Location><Country>C</Country><Stages></Stages></Race>").toString();
    }

    /** Writes the cached calendar.xml, fresh, and clears the state that outlives a test. */
    static File calendar(String... races) throws Exception {
        File f = new File(app().getCacheDir(), "calendar.xml");
        Files.writeString(f.toPath(), "<Calendar>" + String.join("", races) + "</Calendar>");
        ElteViaService.lastTick = 0;
        service = null;
        ElteViaProvider.updateAllWidgets(app(), null);
        return f;
    }

    /** Serves stubs/server on a free loopback port, with calendar.xml given, and points the app at it. */
    static void serve(String calendar) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            File f = new File("stubs/server" + x.getRequestURI().getPath());
            byte[] b = calendar != null && f.getName().equals("calendar.xml") ? calendar.getBytes("UTF-8")
                    : f.isFile() ? Files.readAllBytes(f.toPath()) : null;
            x.sendResponseHeaders(b != null ? 200 : 404, b != null ? b.length : -1);
            if (b != null)
                x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        System.setProperty("eltevia.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    static void stop() {
        if (server != null) server.stop(0);
        server = null;
        System.clearProperty("eltevia.server");
    }

    /** Creates the service that the last startService asked for, with its intent. */
    static ElteViaService startService() {
        Intent started = shadowOf(app()).getNextStartedService();
        if (service == null) service = Robolectric.buildService(ElteViaService.class, started).create();
        return service.withIntent(started).startCommand(0, 1).get();
    }

    /** Starts the main screen as the launcher does, with the service it starts and binds. */
    static ActivityController<MainActivity> main(Intent intent) {
        service = Robolectric.buildService(ElteViaService.class, new Intent(app(), ElteViaService.class));
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), ElteViaService.class), service.get().onBind(null));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).create();
        service.create();
        startService();
        return main.start().resume().visible();
    }

    /** Clicks the main screen's menu button and then the menu item. */
    static void menu(MainActivity main, int item) {
        main.findViewById(R.id.button_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /** Idles the main looper until the condition holds, while downloads run on their threads. */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Binds a new widget id to the provider, with the layout that its appwidget-provider xml names. */
    static int place(Class<?> provider, int infoXml) throws Exception {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app(), provider);
        XmlResourceParser x = app().getResources().getXml(infoXml);
        while (x.next() != XmlResourceParser.START_TAG) ;
        info.initialLayout = x.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
        int id = ++widgets;
        shadowOf(AppWidgetManager.getInstance(app())).addBoundWidget(id, info);
        return id;
    }

    static Intent launcher() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    static void tick(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static void pref(String key, Object value) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app()).edit();
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else e.putLong(key, (Long) value);
        e.commit();
    }

    /** The session time stored for a widget id ("Widget" + id), 0 when none. */
    static long stored(int id) {
        return PreferenceManager.getDefaultSharedPreferences(app()).getLong("Widget" + id, 0);
    }
}
