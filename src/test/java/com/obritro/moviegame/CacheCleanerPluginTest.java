/*
 * Measures the WebView cache through getCacheInfo, adds files of known sizes, then clears it with
 * clearWebViewCache. The clear must report the freed bytes and leave the measured cache at zero,
 * while the top-level capgo_downloads file survives.
 */
package com.obritro.moviegame;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CacheCleanerPluginTest {

    @Test
    public void cacheIsMeasuredAndClearedButCapgoDownloadsStay() throws Exception {
        App app = App.start();
        long before = cacheBytes(app);
        File cache = app.activity.getCacheDir();
        write(new File(cache, "WebView/Default/HTTP Cache/data_1"), 1000);
        write(new File(cache, "WebView/capgo_downloads/x"), 200);
        // This 4000-byte file sits outside the measured total, which grows by 1000 + 200 = 1200;
        // only the WebView folder counts, including the capgo_downloads folder inside it.
        File kept = write(new File(cache, "capgo_downloads/bundle.zip"), 4000);

        assertEquals(before + 1200, cacheBytes(app));
        assertEquals(before + 1200, app.data("CacheCleaner", "clearWebViewCache", "{}").getLong("freedBytes"));
        assertTrue(kept.exists());
        assertEquals(0, cacheBytes(app));
    }

    private static long cacheBytes(App app) throws Exception {
        return app.data("CacheCleaner", "getCacheInfo", "{}").getLong("webviewCacheBytes");
    }

    private static File write(File file, int bytes) throws Exception {
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), new byte[bytes]).toFile();
    }
}
