package com.obritro.moviegame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Starts the app as a launcher does, calls plugins as the page does, plays Android and WeChat. */
class App extends MessageHandler {

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final Bridge bridge;
    private final Map<String, List<JSObject>> received = new ConcurrentHashMap<>();
    private int callbacks;

    static App start() {
        // Capacitor checks the WebView package, which Robolectric does not report.
        PackageInfo webView = new PackageInfo();
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return new App(Robolectric.buildActivity(MainActivity.class).setup());
    }

    private App(ActivityController<MainActivity> controller) {
        super(controller.get().getBridge(), controller.get().getBridge().getWebView(), null);
        this.controller = controller;
        activity = controller.get();
        bridge = activity.getBridge();
    }

    /** Posts Plugin.method with JSON options to the bridge; returns the callback id. */
    String post(String plugin, String method, String options) {
        String id = "cb-" + ++callbacks;
        try {
            bridge.callPluginMethod(plugin, method, new PluginCall(this, plugin, id, method, new JSObject(options)));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return id;
    }

    /** The answer to Plugin.method: {success, data} or {success, error}. */
    JSObject call(String plugin, String method, String options) {
        return answer(post(plugin, method, options), 0);
    }

    JSObject data(String plugin, String method, String options) {
        return call(plugin, method, options).getJSObject("data");
    }

    String error(String plugin, String method, String options) {
        return call(plugin, method, options).getJSObject("error").getString("message");
    }

    /** The n-th answer to a call, or null when none came within 10 s. */
    JSObject answer(String id, int n) {
        return waitFor(() -> answers(id).size() > n, 10_000) ? answers(id).get(n) : null;
    }

    /** The data the call was first answered with. */
    JSObject result(String id) {
        return answer(id, 0).getJSObject("data");
    }

    /** True when the call still has no n-th answer half a second on. */
    boolean waiting(String id, int n) {
        return !waitFor(() -> answers(id).size() > n, 500);
    }

    List<JSObject> answers(String id) {
        return received.computeIfAbsent(id, key -> new CopyOnWriteArrayList<>());
    }

    /** Idles the main looper until the condition holds, for at most the given time. */
    static boolean waitFor(BooleanSupplier condition, long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.yield()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    @Override
    public void sendResponseMessage(PluginCall call, PluginResult successResult, PluginResult errorResult) {
        PluginResult result = errorResult != null ? errorResult : successResult != null ? successResult : new PluginResult();
        try {
            answers(call.getCallbackId()).add(new JSObject().put("success", errorResult == null)
                    .put(errorResult == null ? "data" : "error", new JSObject(result.toString())));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        if (!call.isKeptAlive()) call.release(bridge);
    }

    ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** The newest download the app asked the DownloadManager for, or -1. */
    long lastDownload() {
        long last = -1;
        for (long id = 0; id < 100; id++) {
            if (downloads().getRequest(id) != null) last = id;
        }
        return last;
    }

    /** The user's answer in the permission dialog that the app asked Android to show. */
    void answerPermissions(boolean grant) {
        ShadowActivity shadow = shadowOf(activity);
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null, 10_000);
        Intent dialog = shadow.getNextStartedActivityForResult().intent;
        // Android marks the request current only after showing it: let the plugin's thread finish.
        CountDownLatch asked = new CountDownLatch(1);
        bridge.execute(asked::countDown);
        waitFor(() -> asked.getCount() == 0, 10_000);
        String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        String[] permissions = dialog.getStringArrayExtra(names);
        int[] results = new int[permissions.length];
        Arrays.fill(results, grant ? 0 : -1);
        if (grant) shadowOf(activity.getApplication()).grantPermissions(permissions);
        shadow.receiveResult(dialog, Activity.RESULT_OK, new Intent().putExtra(names, permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** Puts WeChat on the device as its SDK checks it: package, signing certificate, pay entry. */
    static void installWeChat() throws Exception {
        Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        certificate.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[] { new Signature((String) certificate.get(null)) };
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.metaData = new Bundle();
        wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "WXPayEntryActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
    }

    /** The last request the app sent to WeChat. */
    Intent sentToWeChat() {
        Intent sent = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).clearNextStartedActivities();
        return sent;
    }

    /** WeChat's answer: the SDK's own intent to one of the app's wxapi activities, started. */
    void answerFromWeChat(Class<? extends Activity> entry, BaseResp resp) {
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = activity.getPackageName();
        args.targetClassName = entry.getName();
        args.content = "weixin://sendresp?appid=" + WechatAuthPlugin.WECHAT_LOGIN_APP_ID;
        args.token = "com.tencent.mm.openapi.token";
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", args.token);
        MMessageActV2.send(activity, args);
        Intent answer;
        do {
            answer = shadowOf(activity).getNextStartedActivity();
        } while (!entry.getName().equals(answer.getComponent().getClassName()));
        Robolectric.buildActivity(entry, answer).setup();
    }
}
