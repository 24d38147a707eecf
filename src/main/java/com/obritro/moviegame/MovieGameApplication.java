/*
 * Gates startup of the JPush push service behind a privacy-consent flag stored under
 * KEY_CONSENT_V1 in the PRIVACY_PREFS shared preferences. At attachBaseContext the stored flag is
 * passed to JCollectionAuth.setAuth before anything else runs. onCreate then initializes JPush
 * only in the main process and only when consent is already stored. When the user accepts later,
 * grantConsentAndInit stores the flag, authorizes collection and forces initialization. The static
 * didInit flag is shared by both paths, so after one successful init every later attempt returns
 * true at once.
 */
package com.obritro.moviegame;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;

public class MovieGameApplication extends Application {

    static final String PRIVACY_PREFS = "yingguan_privacy_native";
    static final String KEY_CONSENT_V1 = "privacy_consent_v1";

    private static final String META_JPUSH_APPKEY = "JPUSH_APPKEY";
    private static final String TAG = "MovieGamePush";

    /**
     * Set only after JPushInterface.init returns normally; volatile so a value written on one
     * thread is seen by the others.
     */
    private static volatile boolean didInit;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Any failure is logged and swallowed so that the SDK cannot stop the context from
        // attaching; hasPrivacyConsent already turns its own errors into false.
        try {
            boolean hasConsent = hasPrivacyConsent(base);
            JCollectionAuth.setAuth(base, hasConsent);
            Log.i(TAG, "JCollectionAuth.setAuth(" + hasConsent + ") at attachBaseContext");
        } catch (Throwable t) {
            Log.w(TAG, "setAuth failed at attachBaseContext", t);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (!isMainProcess(this)) {
            Log.i(TAG, "skip JPush init in non-main process");
            return;
        }
        // With force false, a user who has not yet consented leaves JPush uninitialized until
        // grantConsentAndInit runs.
        initJPushIfAllowed(this, /* force */ false);
    }

    /**
     * Switches to the application context before writing, so preferences and SDK calls use the
     * same context whether this is called from an Activity or elsewhere. force=true skips the
     * consent check instead of reading the flag back. Returns true when JPush is running after the
     * call, including when it already was.
     */
    static boolean grantConsentAndInit(Context context) {
        Context app = context.getApplicationContext();
        app.getSharedPreferences(PRIVACY_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_CONSENT_V1, true)
            .apply();
        JCollectionAuth.setAuth(app, true);
        return initJPushIfAllowed(app, /* force */ true);
    }

    /**
     * A missing key yields false, and any exception while reading is also treated as no consent.
     */
    static boolean hasPrivacyConsent(Context context) {
        try {
            return context
                .getSharedPreferences(PRIVACY_PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_CONSENT_V1, false);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Checks run in order: if already initialized, return true without side effects; without
     * consent (unless forced) or with an empty app key, log and return false. Only a normal return
     * from init sets didInit, so a failed attempt can be retried by a later call.
     */
    private static boolean initJPushIfAllowed(Context context, boolean force) {
        if (didInit) return true;
        if (!force && !hasPrivacyConsent(context)) {
            Log.i(TAG, "privacy consent not granted yet, JPush stays uninitialized");
            return false;
        }
        final String appKey = readManifestAppKey(context);
        // TextUtils.isEmpty treats null and "" alike, so absent meta-data, a missing key and a
        // whitespace-only value (emptied by trim) all skip init.
        if (TextUtils.isEmpty(appKey)) {
            Log.w(TAG, "JPUSH_APPKEY is empty (no JPUSH_APPKEY env at build time), skip JPushInterface.init");
            return false;
        }
        try {
            // SDK debug logging follows the APK's FLAG_DEBUGGABLE bit and is off if that bit
            // cannot be read.
            JPushInterface.setDebugMode(isDebuggable(context));
            JPushInterface.init(context);
            didInit = true;
            Log.i(TAG, "JPushInterface.init done");
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "JPushInterface.init failed", t);
            return false;
        }
    }

    private static boolean isDebuggable(Context context) {
        try {
            return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The meta-data value is converted with String.valueOf and then trimmed. A value the manifest
     * stores as a number therefore comes back as its decimal text, and errors yield null.
     */
    private static String readManifestAppKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                context.getPackageName(),
                PackageManager.GET_META_DATA
            );
            Bundle md = info.metaData;
            if (md == null) return null;
            Object v = md.get(META_JPUSH_APPKEY);
            if (v == null) return null;
            return String.valueOf(v).trim();
        } catch (Throwable t) {
            Log.w(TAG, "read JPUSH_APPKEY meta-data failed", t);
            return null;
        }
    }

    /**
     * Gets the process name from Application.getProcessName on API 28 and above, otherwise by
     * matching this pid in the running-process list. If no name is found, the process counts as
     * the main one, so init is attempted rather than skipped.
     */
    private static boolean isMainProcess(Context context) {
        String processName = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            processName = Application.getProcessName();
        } else {
            try {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                int pid = android.os.Process.myPid();
                if (am != null && am.getRunningAppProcesses() != null) {
                    for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                        if (info.pid == pid) {
                            processName = info.processName;
                            break;
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return processName == null || processName.equals(context.getPackageName());
    }
}
