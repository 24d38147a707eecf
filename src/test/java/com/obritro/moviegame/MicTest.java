/*
 * Robolectric tests of the microphone permission plugin, of the WebView's answer to page
 * permission requests, and of the sweep that deletes stale camera capture files. Each test starts
 * the app with App.start and drives plugins by name and method with JSON options, reading answers
 * back through the call id that post returns. The permission test runs denied before granted, so
 * the grant is what remains for the later requests. The file-chooser test expects a pause/resume
 * to sweep old captures from the pictures directory, but not while a chooser is open.
 */
package com.obritro.moviegame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MicTest {

    @Test
    public void micPermissionIsCheckedRequestedAndSettingsOpen() {
        App app = App.start();
        // A fresh app reports prompt before anything has been asked.
        assertEquals("prompt", app.data("MicPermission", "check", "{}").getString("state"));
        // Each round posts a request, answers the system dialog, and checks that the request's
        // answer and a fresh check agree; false runs first so the grant is what stays afterwards.
        for (boolean grant : new boolean[] { false, true }) {
            String id = app.post("MicPermission", "request", "{}");
            app.answerPermissions(grant);
            String state = grant ? "granted" : "denied";
            assertEquals(state, app.result(id).getString("state"));
            assertEquals(state, app.data("MicPermission", "check", "{}").getString("state"));
        }
        // With the permission held, request answers granted at once, with no dialog left to
        // answer.
        assertEquals("granted", app.data("MicPermission", "request", "{}").getString("state"));

        assertTrue(app.data("MicPermission", "openAppSettings", "{}").getBool("opened"));
        // openAppSettings must have started the app-details settings screen for this package.
        Intent settings = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.obritro.moviegame", settings.getDataString());
    }

    @Test
    public void pageGetsTheMicrophoneOnlyOnTheLocalOriginWithRecordAudioHeld() {
        App app = App.start();
        String audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
        String[] both = { audio, PermissionRequest.RESOURCE_VIDEO_CAPTURE };
        // What the client does not grant goes on to Capacitor's own dialog, which the user denies.
        assertNull(ask(app, "http://localhost", both));
        // Up to here RECORD_AUDIO was not held, so even the local origin got nothing.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        for (String local : new String[] { "http://localhost", "HTTP://LOCALHOST:80/" }) {
            // Video is dropped and only the audio resource comes back, both for the bare origin
            // and for the upper-case form with explicit port 80.
            assertArrayEquals(local, new String[] { audio }, ask(app, local, both));
        }
        // Another scheme, another port, another host or a file URI all get nothing, even with the
        // permission held.
        for (String other : new String[] { "https://localhost", "http://localhost:8080", "http://evil.example", "file:///a" }) {
            assertNull(other, ask(app, other, both));
        }
        // A request that holds no audio resource is not granted at all.
        assertNull(ask(app, "http://localhost", PermissionRequest.RESOURCE_VIDEO_CAPTURE));
    }

    /** What the page is granted, or null. */
    private static String[] ask(App app, String origin, String... resources) {
        // A one-slot array lets the anonymous request's grant callback hand its result back to
        // this method.
        String[][] granted = new String[1][];
        chrome(app).onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return resources; }
            public void grant(String[] grantedResources) { granted[0] = grantedResources; }
            public void deny() { }
        });
        // When nothing was granted, the dialog that follows is answered with deny, so no dialog
        // stays pending for the next ask.
        if (granted[0] == null) app.answerPermissions(false);
        return granted[0];
    }

    private static WebChromeClient chrome(App app) {
        // The client is the one Robolectric's shadow records as set on the bridge's WebView.
        return shadowOf(app.bridge.getWebView()).getWebChromeClient();
    }

    @Test
    public void fileChooserHoldsCaptureSweepsOffUntilItIsDone() throws Exception {
        App app = App.start();
        File pictures = app.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Names follow the JPEG_date_time_n.jpg form that the sweep matches, and ages are set
        // through the modification time.
        File recent = capture(pictures, "JPEG_20240101_120000_1.jpg", 5);
        File old = capture(pictures, "JPEG_20240101_120000_2.jpg", 15);
        Uri[][] delivered = new Uri[1][];
        assertTrue(chrome(app).onShowFileChooser(app.bridge.getWebView(), uris -> delivered[0] = uris, chooser("image/*")));
        app.controller.pause().resume();
        // Used with a 500 ms limit, waitFor is expected to return false because old still exists,
        // so the resume must not have swept it.
        assertFalse("no sweep while the chooser is open", App.waitFor(() -> !old.exists(), 500));

        // Two photos picked (one would need Chromium's own result parser).
        Uri[] picked = { Uri.parse("content://media/7"), Uri.parse("content://media/8") };
        Intent result = new Intent();
        // The ClipData carries both URIs, the first added with an empty label.
        result.setClipData(ClipData.newRawUri("", picked[0]));
        result.getClipData().addItem(new ClipData.Item(picked[1]));
        // The result is fed back against the intent the chooser started for a result, and the
        // callback must get the picked URIs in the same order.
        shadowOf(app.activity).receiveResult(shadowOf(app.activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        assertArrayEquals(picked, delivered[0]);
        // Advancing the main looper two minutes lets delayed work after the chooser closes run;
        // the test then expects the 5-minute capture to be gone as well as the 15-minute one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(App.waitFor(() -> !recent.exists() && !old.exists(), 10_000));

        // A chooser that fails to open ends too, so lifecycle sweeps go on.
        File older = capture(pictures, "JPEG_20240101_120000_3.jpg", 15);
        // Null accept types make onShowFileChooser throw; the next pause/resume must still sweep,
        // so a failed open must not leave the chooser counted as open.
        assertThrows(NullPointerException.class, () -> chrome(app).onShowFileChooser(app.bridge.getWebView(), uris -> { }, chooser((String[]) null)));
        app.controller.pause().resume();
        assertTrue(App.waitFor(() -> !older.exists(), 10_000));
    }

    /**
     * Creates an empty file and backdates it by minutesOld minutes; for example, 15 gives now
     * minus 900,000 ms. The test fails if either step fails.
     */
    private static File capture(File dir, String name, int minutesOld) throws Exception {
        File file = new File(dir, name);
        assertTrue(file.createNewFile() && file.setLastModified(System.currentTimeMillis() - minutesOld * 60_000L));
        return file;
    }

    private static WebChromeClient.FileChooserParams chooser(String... acceptTypes) {
        // A single-file open chooser whose createIntent asks ACTION_GET_CONTENT for images, with
        // capture off and no title or filename hint.
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return acceptTypes; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
    }

    @Test
    public void sweepDeletesOnlyStaleCaptureFilesAndCountsThem() throws Exception {
        assertFalse(CaptureTempSweep.isCaptureTempName("JPEG_20240101_120000_1.png"));
        assertFalse(CaptureTempSweep.isCaptureTempName(null));
        long now = 10_000_000L;
        // A modification time of 0 counts as unknown age and is not stale.
        assertFalse("unknown age", CaptureTempSweep.isStale(0L, now, 600_000L));
        assertFalse("young", CaptureTempSweep.isStale(now - 300_000L, now, 600_000L));
        // The limit is inclusive: exactly 600,000 ms old is stale.
        assertTrue("old", CaptureTempSweep.isStale(now - 600_000L, now, 600_000L));
        // Future times count as stale only beyond the limit: 300,000 ms ahead is kept, while
        // 700,000 ms ahead is swept.
        assertFalse("near future", CaptureTempSweep.isStale(now + 300_000L, now, 600_000L));
        assertTrue("far future", CaptureTempSweep.isStale(now + 700_000L, now, 600_000L));

        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "captures");
        File folder = new File(dir, "JPEG_20240101_120000_3.jpg");
        // A directory with a capture-like name and a very old time must survive, so only regular
        // files are deleted.
        assertTrue(folder.mkdirs() && folder.setLastModified(1L));
        File stale = capture(dir, "JPEG_20240101_120000_1.jpg", 20);
        File young = capture(dir, "JPEG_20240101_120000_2.jpg", 1);
        File other = capture(dir, "notes.jpg", 20);
        // With the startup minimum age, only the 20-minute capture is removed and the count is 1;
        // the 1-minute file and the non-matching name stay.
        assertEquals(1, CaptureTempSweep.sweep(dir, System.currentTimeMillis(), CaptureTempSweep.STARTUP_MIN_AGE_MS));
        assertFalse(stale.exists());
        assertTrue(young.exists() && other.exists() && folder.exists());
        // A missing directory gives 0 rather than failing, even with a zero minimum age.
        assertEquals(0, CaptureTempSweep.sweep(new File(dir, "missing"), System.currentTimeMillis(), 0L));
    }
}
