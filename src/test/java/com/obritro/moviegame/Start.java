/*
 * Runs the app under Robolectric as a manual entry point and replays calls given in the calls
 * system property, printing each answer as it arrives. It first prints the page URL, the asset
 * base path and the registered plugin names, read from Bridge's private plugins field by
 * reflection, then reports TTS init success so that speech calls work. Calls are posted in order.
 * After each call, pending downloads are failed and any new answers for all calls so far are
 * printed, so late answers to earlier calls show up too.
 */
package com.obritro.moviegame;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The app's start here (see README), not in the normal test run; calls come in -Dcalls. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Matches Plugin.method {json}; the lazy body ends only where the next Plugin.method { begins
     * or at the end of input, so braces inside a body are kept. For example, A.b {"x":1} C.d {}
     * yields two calls.
     */
    private static final Pattern CALL = Pattern.compile(
            "([A-Za-z]\\w*)\\.(\\w+)\\s*(\\{.*?\\})(?=\\s+[A-Za-z]\\w*\\.\\w+\\s*\\{|\\s*$)", Pattern.DOTALL);

    @Test
    public void start() throws Exception {
        App app = App.start();
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("page: " + app.bridge.getWebView().getUrl() + " from assets/" + app.bridge.getServerBasePath());
        System.out.println("plugins: " + ((Map<?, ?>) plugins.get(app.bridge)).keySet());
        // Android's speech engine binds, as the system's TTS service would.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        Map<String, String> calls = new LinkedHashMap<>();
        // Counts the answers already printed per call id, so each answer is printed once.
        Map<String, Integer> printed = new HashMap<>();
        Matcher call = CALL.matcher(System.getProperty("calls", ""));
        while (call.find()) {
            String id = app.post(call.group(1), call.group(2), call.group(3));
            calls.put(id, call.group());
            app.waiting(id, 0);
            failDownloads(app);
            calls.forEach((callId, text) -> {
                // n resumes at the printed count and stores the new count after each print.
                for (int n = printed.getOrDefault(callId, 0); n < app.answers(callId).size(); printed.put(callId, ++n)) {
                    System.out.println(text + " -> " + app.answers(callId).get(n));
                }
            });
        }
        calls.forEach((id, text) -> {
            // Lists calls that never had an answer printed.
            if (!printed.containsKey(id)) System.out.println(text + " -> (no answer yet)");
        });
        System.out.println("spoken: " + shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
    }

    /** The update host cannot be reached from here: the DownloadManager fails each download. */
    private static void failDownloads(App app) {
        // Ids run from 0 to the last download id; missing or already failed requests are skipped,
        // so each download is failed once.
        for (long id = 0, last = app.lastDownload(); id <= last; id++) {
            DownloadManager.Request request = app.downloads().getRequest(id);
            if (request == null || shadowOf(request).getStatus() == DownloadManager.STATUS_FAILED) continue;
            shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
            app.activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            // Waits 500 ms on a condition that never holds, giving the broadcast time to be
            // handled.
            App.waitFor(() -> false, 500);
        }
    }
}
