/*
 * Hosts the Capacitor bridge. It registers the native plugins before the bridge starts, then sets
 * up the window and the WebView: transparent edge-to-edge bars, navigation-bar margins on older
 * Android, a chrome client for microphone and file-chooser handling, fixed font sizing, a 60 Hz
 * refresh preference, and capture temp-file sweeps. Font scale is pinned twice: once in the
 * activity's resource configuration in attachBaseContext, and once in the WebView's text settings.
 * Font lock, edge-to-edge and sweeping run again on each resume.
 */
package com.obritro.moviegame;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.getcapacitor.BridgeActivity;
import com.touhaoenglish.tts.NativeTtsPlugin;

public class MainActivity extends BridgeActivity {

    @Override
    protected void attachBaseContext(Context baseContext) {
        Configuration configuration = new Configuration(baseContext.getResources().getConfiguration());
        // Forcing fontScale to 1 makes resources ignore the system font size. A new context is
        // created only when the scale differs; the change goes on a copy, since the base context's
        // configuration is shared with the application's resources.
        if (configuration.fontScale != 1f) {
            configuration.fontScale = 1f;
            super.attachBaseContext(baseContext.createConfigurationContext(configuration));
            return;
        }
        super.attachBaseContext(baseContext);
    }

    private void lockWebViewFontScale() {
        // Returns quietly when the bridge or its WebView isn't available yet.
        if (getBridge() == null || getBridge().getWebView() == null) return;
        WebSettings s = getBridge().getWebView().getSettings();
        // Fixed 100% text zoom and disabled pinch zoom keep page layout independent of zoom.
        s.setTextZoom(100);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(false);
        s.setDefaultFontSize(16);
        s.setDefaultFixedFontSize(16);
        // A minimum of 1 keeps the page's own small font sizes from being raised.
        s.setMinimumFontSize(1);
        s.setMinimumLogicalFontSize(1);
    }

    private void enableEdgeToEdge() {
        // 系统栏透明，内容铺到系统栏下方，并使用浅色系统栏样式。
        Window window = getWindow();
        if (window == null) return;
        // From Android 11 the window is told not to fit system windows, while the light-bar
        // styling still goes through system UI flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            decor.setSystemUiVisibility(flags);
        } else {
            // Below Android 11, these flags lay content out under the status and navigation bars.
            @SuppressWarnings("deprecation")
            int legacyFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            flags |= legacyFlags;
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            decor.setSystemUiVisibility(flags);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
            // Android 9 and later can also let content extend into a short-edge display cutout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 插件须在 super.onCreate() 之前注册。
        registerPlugin(PayNativePlugin.class);
        registerPlugin(MicPermissionPlugin.class);
        SelfUpdateRegistrar.register(this);
        registerPlugin(WechatAuthPlugin.class);
        registerPlugin(WechatCustomerServicePlugin.class);
        registerPlugin(NativeTtsPlugin.class);
        registerPlugin(QrScannerPlugin.class);
        registerPlugin(CacheCleanerPlugin.class);
        registerPlugin(JPushPlugin.class);
        super.onCreate(savedInstanceState);
        // The steps from here use getBridge(), which is set up during super.onCreate.
        enableEdgeToEdge();
        LegacyNavigationInsets.install(getBridge().getWebView());
        // 换成自定义版本，允许页面请求 AUDIO_CAPTURE（仅接受本地来源，见 MicAwareWebChromeClient）。
        getBridge().getWebView().setWebChromeClient(new MicAwareWebChromeClient(getBridge()));
        lockWebViewFontScale();
        preferSixtyHertz();
        // The label tells the sweep which lifecycle point triggered it.
        CaptureTempCleaner.sweepOnLifecycle(this, "startup");
    }

    private void preferSixtyHertz() {
        try {
            Window window = getWindow();
            if (window == null) return;
            WindowManager.LayoutParams lp = window.getAttributes();
            // A preferred rate is a hint the system may not honor.
            lp.preferredRefreshRate = 60f;
            window.setAttributes(lp);
        } catch (Throwable ignored) {
            // Best effort; failures are ignored.
        }
    }

    @Override
    public void onResume() {
        // Reapplied on every return to the foreground, along with another temp-file sweep.
        super.onResume();
        lockWebViewFontScale();
        enableEdgeToEdge();
        CaptureTempCleaner.sweepOnLifecycle(this, "resume");
    }
}
