/*
 * Starts MainActivity through App and checks what start-up sets up. Every listed plugin must be
 * registered and the local server must serve the bundled page. The status bar is transparent with
 * dark icons, and the activity's font scale is pinned to 1 while the application keeps the
 * system's 1.5. WebView text zoom stays 100, the chrome client is MicAwareWebChromeClient, and an
 * old capture file gets swept away. The second test checks LegacyNavigationInsets on its own.
 */
package com.obritro.moviegame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startBringsUpTheBridgeThePluginsAndThePage() throws Exception {
        // The capture file is given an old modification time, and the start-up sweep has 10 s to
        // delete it.
        File oldCapture = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "JPEG_20240101_120000_1.jpg");
        assertTrue(oldCapture.createNewFile() && oldCapture.setLastModified(1_000_000L));
        // Set before start so the activity's pinned scale of 1 can be told apart from the system
        // value.
        RuntimeEnvironment.setFontScale(1.5f);

        App app = App.start();
        for (String plugin : "PayNative MicPermission ApkUpdater WechatAuth WechatCustomerService NativeTts QrScanner CacheCleaner JPush".split(" ")) {
            assertNotNull(plugin, app.bridge.getPlugin(plugin));
        }
        WebView webView = app.bridge.getWebView();
        assertEquals("http://localhost", webView.getUrl());
        // A dynamic proxy for a GET of the root; only the URL, method and headers are answered,
        // and any other method returns false.
        WebResourceRequest get = (WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { WebResourceRequest.class }, (proxy, method, args) -> switch (method.getName()) {
                    case "getUrl" -> Uri.parse("http://localhost/");
                    case "getMethod" -> "GET";
                    case "getRequestHeaders" -> Map.of();
                    default -> false;
                });
        // The \A delimiter makes the whole response stream one token, so the full page is read.
        String page = new Scanner(app.bridge.getLocalServer().shouldInterceptRequest(get).getData(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(page, page.contains("<p>影关</p>"));

        Window window = app.activity.getWindow();
        assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
        assertTrue((window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        assertEquals(1f, app.activity.getResources().getConfiguration().fontScale, 0f);
        assertEquals(1.5f, RuntimeEnvironment.getApplication().getResources().getConfiguration().fontScale, 0f);
        assertEquals(100, webView.getSettings().getTextZoom());
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof MicAwareWebChromeClient);
        assertTrue("capture temp sweep ran", App.waitFor(() -> !oldCapture.exists(), 10_000));
    }

    @Test
    public void legacyNavigationInsetsReserveTheBottomOnlyWhileTheKeyboardIsHidden() {
        // The bottom inset of 126 is kept while the keyboard is hidden and becomes 0 once it
        // shows; the sides are kept in both cases.
        Insets navigation = Insets.of(10, 0, 20, 126);
        assertEquals(Insets.of(10, 0, 20, 126), LegacyNavigationInsets.reservedInsets(navigation, false));
        assertEquals(Insets.of(10, 0, 20, 0), LegacyNavigationInsets.reservedInsets(navigation, true));

        // Installed only on API 29 and below, where margins add the side bars to the view's own.
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(100, 100);
        params.leftMargin = 4;
        webView.setLayoutParams(params);
        WindowInsetsCompat sideBars = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(10, 0, 20, 0)).build();
        // At the default SDK level, install adds nothing, so the margin stays at its own 4.
        LegacyNavigationInsets.install(webView);
        ViewCompat.dispatchApplyWindowInsets(webView, sideBars);
        assertEquals(4, params.leftMargin);
        // SDK_INT is forced to API 29 for the install and dispatch, and the finally block restores
        // it so later tests see the default level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            LegacyNavigationInsets.install(webView);
            ViewCompat.dispatchApplyWindowInsets(webView, sideBars);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        // The margin's own 4 plus the 10 side bar gives 14; the right side had no margin of its
        // own, so it equals the bar's 20.
        assertEquals(14, params.leftMargin);
        assertEquals(20, params.rightMargin);
    }
}
