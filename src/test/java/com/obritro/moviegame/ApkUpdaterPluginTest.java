/*
 * Drives ApkUpdaterPlugin through the bridge and a shadowed DownloadManager. finish writes the
 * downloaded file, sets the request's status and sends the completion broadcast, and the tests
 * read the answers of a downloadComplete listener. The checks cover which URLs and hashes are
 * accepted, one download at a time, and broadcasts for other ids or unfinished downloads being
 * ignored. They also check that a file that won't parse, or whose hash differs, is deleted and
 * never reaches the installer.
 */
package com.obritro.moviegame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdaterPluginTest {

    private static final String URL = "https://dl.updates.example/apk/moviegame-2.1.4.apk";

    @Test
    public void updateIsDownloadedStagedAndCheckedBeforeTheInstaller() throws Exception {
        App app = App.start();
        // The listener's callback id gathers every downloadComplete event, so later checks read
        // its first or second answer.
        String events = app.post("ApkUpdater", "addListener", "{\"eventName\":\"downloadComplete\"}");
        // This app's own package as the build links it, not signed with the release certificate.
        byte[] apk = Files.readAllBytes(Paths.get("target/resources.ap_"));
        // This is the real digest in upper-case hex, so the hash check passes and the failure must
        // come from parsing; %064X pads a digest that has leading zeros to 64 digits.
        String sha256 = String.format("%064X", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk)));
        assertTrue(app.data("ApkUpdater", "downloadAndInstall", options(URL, sha256)).getBool("started"));
        long id = app.lastDownload();
        DownloadManager.Request request = app.downloads().getRequest(id);
        assertEquals("影关更新", shadowOf(request).getTitle().toString());
        assertEquals(URL, shadowOf(request).getUri().toString());

        File downloaded = finish(app, id, DownloadManager.STATUS_SUCCESSFUL, apk);
        // The hash matched, so this rejection comes from the parse step; no installer activity
        // starts and the downloaded file is removed.
        assertEquals("{\"ok\":false,\"error\":\"APK 无法解析，拒绝安装\"}", app.result(events).toString());
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        assertFalse(downloaded.exists());
    }

    @Test
    public void onlyOfficialUrlsAndSha256HashesAreTaken() {
        // Accepted: surrounding spaces, a name with an underscore and digit, and a query string.
        for (String url : new String[] { URL, " https://dl.updates.example/apk/a_2.apk ", "https://dl.updates.example/apk/a.apk?v=2" }) {
            assertTrue(url, ApkUpdaterPlugin.isOfficialApkUrl(url));
        }
        // Rejected: null, plain http, a fragment, a subdirectory below the path, and a space in
        // the name.
        for (String url : new String[] { null, "http://dl.updates.example/apk/a.apk", "https://dl.updates.example/apk/a.apk#top",
                "https://dl.updates.example/apk/sub/a.apk", "https://dl.updates.example/apk/a b.apk" }) {
            assertFalse(url, ApkUpdaterPlugin.isOfficialApkUrl(url));
        }
        // Mixed case and surrounding spaces are accepted; 63 characters or a non-hex letter are
        // not.
        assertTrue(ApkUpdaterPlugin.isSha256(" " + "aB".repeat(32) + " "));
        for (String hash : new String[] { null, "a".repeat(63), "g".repeat(64) }) {
            assertFalse(hash, ApkUpdaterPlugin.isSha256(hash));
        }
    }

    @Test
    public void oneDownloadAtATimeAndOnlyItsOwnFinalBroadcastCounts() throws Exception {
        App app = App.start();
        String events = app.post("ApkUpdater", "addListener", "{\"eventName\":\"downloadComplete\"}");
        String hash = "c".repeat(64);
        // Both bad inputs are refused before anything is queued, so the next call starts the
        // download and the one after it finds it still running.
        assertEquals("拒绝非官方 APK 下载地址", app.error("ApkUpdater", "downloadAndInstall", options("https://example.com/a.apk", hash)));
        assertEquals("更新清单缺少有效的 APK SHA-256，拒绝下载", app.error("ApkUpdater", "downloadAndInstall", options(URL, "abc")));
        app.call("ApkUpdater", "downloadAndInstall", options(URL, hash));
        assertEquals("已有 APK 更新下载正在进行", app.error("ApkUpdater", "downloadAndInstall", options(URL, hash)));

        long id = app.lastDownload();
        // A broadcast for another id, then one for this id while it is still running, leave the
        // listener silent; only the failed final status produces an event.
        finish(app, id + 1, DownloadManager.STATUS_FAILED, null);
        finish(app, id, DownloadManager.STATUS_RUNNING, null);
        assertTrue(app.waiting(events, 0));
        finish(app, id, DownloadManager.STATUS_FAILED, null);
        assertEquals("{\"ok\":false,\"error\":\"APK 下载未完成\"}", app.result(events).toString());

        // A new download is taken now; bytes that differ from the manifest's hash never reach the installer.
        app.call("ApkUpdater", "downloadAndInstall", options(URL, hash));
        long second = app.lastDownload();
        // Bytes that don't match the announced hash: the listener's second answer is the mismatch,
        // the cached copy is gone, and the request is removed from the manager.
        finish(app, second, DownloadManager.STATUS_SUCCESSFUL, "not the announced apk".getBytes());
        assertEquals("APK SHA-256 与更新清单不符", app.answer(events, 1).getJSObject("data").getString("error"));
        assertFalse(new File(app.activity.getCacheDir(), "apk-updates/update.apk").exists());
        assertNull(app.downloads().getRequest(second));
    }

    private static String options(String url, String sha256) {
        return new JSObject().put("url", url).put("sha256", sha256).toString();
    }

    /** What the system's DownloadManager does when a download ends: the file, its status, the broadcast. */
    private static File finish(App app, long id, int status, byte[] bytes) throws Exception {
        // Bytes are written only when given, so failure cases leave the file as it was.
        File file = new File(app.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
        if (bytes != null) Files.write(file.toPath(), bytes);
        DownloadManager.Request request = app.downloads().getRequest(id);
        // An id the manager never queued has no request, so only the broadcast goes out for it.
        if (request != null) shadowOf(request).setStatus(status);
        app.activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The condition is always true, so this idles the main looper once, letting the broadcast
        // receiver run before the caller checks.
        App.waitFor(() -> true, 1);
        return file;
    }
}
