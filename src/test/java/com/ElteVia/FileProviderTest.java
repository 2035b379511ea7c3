/*
 * Robolectric tests of RemoteFileProvider and AssetsFileProvider against Host's loopback server,
 * which answers calendar.xml with a fixed body. The provider's callback records each reported file
 * and message. A missing cache is filled from the bundled asset and a fresh cache is reported
 * without a download. An old cache is replaced by the download, and a dropped download leaves the
 * cache as it was.
 */
package com.ElteVia;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** RemoteFileProvider and AssetsFileProvider keep the cached calendar. */
@RunWith(RobolectricTestRunner.class)
public class FileProviderTest {
    /**
     * Copy-on-write lists, because the callback can run on a download thread while the test reads
     * them.
     */
    final List<File> reported = new CopyOnWriteArrayList<>();
    final List<String> messages = new CopyOnWriteArrayList<>();
    File cache;
    RemoteFileProvider provider;
    String bundled;

    @Before
    public void setUp() throws Exception {
        Host.serve("<Calendar>served</Calendar>");
        cache = Host.app().getCacheDir();
        // The provider keeps calendar.xml in the app's cache folder, downloads it from the
        // loopback server and falls back to the app's assets.
        provider = new RemoteFileProvider(cache, "calendar.xml", System.getProperty("eltevia.server") + "/calendar.xml",
                Host.app().getAssets(), (file, message) -> {
                    messages.add(message);
                    reported.add(file);
                });
        try (InputStream in = Host.app().getAssets().open("calendar.xml")) {
            bundled = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @After
    public void tearDown() {
        // Stops the server and clears eltevia.server so the next test starts without either.
        Host.stop();
    }

    private String cached() throws Exception {
        return Files.readString(new File(cache, "calendar.xml").toPath());
    }

    @Test
    public void withoutCacheTheAssetIsExtractedAndReportedAtOnce() throws Exception {
        // The first report comes straight from getFile. The second follows the download attempt,
        // which gets a 404 and leaves the extracted asset in place.
        provider.setRemoteURL(System.getProperty("eltevia.server") + "/missing.xml");
        provider.getFile();
        assertEquals(new File(cache, "calendar.xml"), reported.get(0));
        Host.await(() -> reported.size() == 2);
        assertEquals(bundled, cached());
    }

    @Test
    public void freshCacheIsReportedWithoutDownloadAndAnOldOneIsDownloaded() throws Exception {
        File f = Host.calendar();
        provider.getFile();
        // Host.calendar wrote a fresh file. After 300 ms there is still only the immediate report,
        // so no download ran.
        Thread.sleep(300);
        assertEquals(1, reported.size());
        assertEquals("<Calendar></Calendar>", cached());

        // Backdating the file two days makes it old enough to download. The count then reaches
        // three: this call's immediate report plus the download's.
        f.setLastModified(System.currentTimeMillis() - 2 * Host.DAY);
        provider.getFile();
        Host.await(() -> reported.size() == 3);
        assertEquals("<Calendar>served</Calendar>", cached());
    }

    @Test
    public void droppedDownloadKeepsTheCachedCopyAndGivesNoMessage() throws Exception {
        Host.server.createContext("/drop", x -> {
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write("<Cal".getBytes());
            x.getResponseBody().flush();
            // Sends part of a body and then fails in the middle of the response.
            throw new IOException("connection dropped");
        });
        Host.calendar();
        provider.setRemoteURL(System.getProperty("eltevia.server") + "/drop");
        provider.setOnRemoteLoadedMessage("Calendar updated");
        provider.refreshFile();
        Host.await(() -> reported.size() == 2);
        assertEquals("<Calendar></Calendar>", cached());
        // Both reports carry a null message, so the Calendar updated text is not passed on for a
        // failed load.
        assertEquals(Arrays.asList(null, null), messages);
    }

    @Test
    public void assetsFileIsKeptUnlessRefreshIsForced() throws Exception {
        Host.calendar();
        AssetsFileProvider assets = new AssetsFileProvider(Host.app().getAssets(), cache, "calendar.xml");
        // Without force the existing cache is kept; with force the asset overwrites it.
        assets.getAssetsFile(false);
        assertEquals("<Calendar></Calendar>", cached());
        assets.getAssetsFile(true);
        assertEquals(bundled, cached());
    }
}
