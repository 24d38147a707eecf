/*
 * Exposes push controls to the web layer as a Capacitor plugin: consent-gated SDK start-up,
 * registration id lookup, notification permission checks and prompts, and alias set and delete.
 * Alias operations are asynchronous. Each one takes a number from a shared counter and parks its
 * PluginCall in a static map, with a 20-second timeout posted to the main looper. Whichever
 * happens first removes the entry and resolves the call: the receiver's result arriving through
 * handleAliasOperatorResult, the SDK call throwing, or the timeout. The map and counter are static
 * because the receiver reaches them without a plugin instance.
 */
package com.obritro.moviegame;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import cn.jpush.android.api.JPushInterface;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

@CapacitorPlugin(
    name = "JPush",
    permissions = {
        @Permission(alias = JPushPlugin.NOTIFICATION_ALIAS, strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class JPushPlugin extends Plugin {

    private static final String TAG = "MovieGamePush";
    static final String NOTIFICATION_ALIAS = "notifications";
    // Limit is counted in UTF-8 bytes, not characters: 40 ASCII characters pass, 13 CJK characters
    // (39 bytes) pass, 14 CJK characters (42 bytes) fail.
    private static final int ALIAS_MAX_BYTES = 40;
    private static final long ALIAS_CALLBACK_TIMEOUT_MS = 20_000L;
    // Local codes are negative so they stay apart from SDK error codes, where 0 means success and
    // any other code is passed through as is.
    private static final int ERROR_INVALID_ALIAS = -1;
    private static final int ERROR_SDK_NOT_READY = -2;
    private static final int ERROR_CALLBACK_TIMEOUT = -3;
    private static final int ERROR_CALL_FAILED = -4;

    // English letters, digits, underscore, @!#$&*+=.| and the CJK range.
    // Rejects spaces, commas, newlines, control characters, and any
    // emoji/astral-plane code points. Character count alone is insufficient:
    // CJK characters take three bytes each in UTF-8.
    private static final Pattern ALIAS_PATTERN = Pattern.compile(
            "^[A-Za-z0-9_@!#$&*+=.\\|\\u4e00-\\u9fa5]+$"
    );

    // Keyed by sequence number, so a result can be matched to the call that started it.
    private static final Map<Integer, PendingAliasCall> PENDING_ALIAS_CALLS =
            new ConcurrentHashMap<>();
    // getAndIncrement hands out 1 first, then 2, 3 and so on.
    private static final AtomicInteger ALIAS_SEQUENCE = new AtomicInteger(1);
    // Timeouts run on the main thread.
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    // Keeps the timeout runnable beside its call so that resolving the call can cancel the timer.
    private static final class PendingAliasCall {
        final PluginCall call;
        final Runnable timeout;

        PendingAliasCall(PluginCall call, Runnable timeout) {
            this.call = call;
            this.timeout = timeout;
        }
    }

    @PluginMethod
    public void enablePush(PluginCall call) {
        JSObject result = new JSObject();
        try {
            // Any throwable counts as failure, so the call is resolved on every path.
            boolean ok = MovieGameApplication.grantConsentAndInit(getContext());
            result.put("ok", ok);
        } catch (Throwable t) {
            result.put("ok", false);
        }
        call.resolve(result);
    }

    @PluginMethod
    public void getRegistrationId(PluginCall call) {
        JSObject result = new JSObject();
        String registrationId = null;
        try {
            registrationId = JPushInterface.getRegistrationID(getContext());
        } catch (Throwable t) {
            registrationId = null;
        }
        // An empty id is reported as null, the same as a failed lookup.
        result.put("registrationId", !TextUtils.isEmpty(registrationId) ? registrationId : null);
        call.resolve(result);
    }

    @PluginMethod
    public void requestNotificationPermission(PluginCall call) {
        // Before Android 13 there is no runtime permission to ask for; the result only reflects
        // whether notifications are enabled for the app.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            call.resolve(grantedResult(areNotificationsEnabled()));
            return;
        }

        if (isPostNotificationsGranted()) {
            call.resolve(grantedResult(areNotificationsEnabled()));
            return;
        }

        // Capacitor calls notificationPermissionCallback by this name once the user answers.
        requestPermissionForAlias(NOTIFICATION_ALIAS, call, "notificationPermissionCallback");
    }

    @PermissionCallback
    private void notificationPermissionCallback(PluginCall call) {
        // Reports granted only if both the runtime permission and the app-level notification
        // switch allow it.
        call.resolve(grantedResult(isPostNotificationsGranted() && areNotificationsEnabled()));
    }

    @PluginMethod
    public void getNotificationPermission(PluginCall call) {
        JSObject result = new JSObject();
        // Disabled notifications win: this reads denied even when the runtime permission is held.
        // Before Android 13 the second check is always true, so only granted or denied can result.
        if (!areNotificationsEnabled()) {
            result.put("status", "denied");
        } else if (!isPostNotificationsGranted()) {
            result.put("status", "prompt");
        } else {
            result.put("status", "granted");
        }
        call.resolve(result);
    }

    private boolean isPostNotificationsGranted() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean areNotificationsEnabled() {
        try {
            return NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
        } catch (Throwable t) {
            return false;
        }
    }

    @PluginMethod
    public void setAlias(PluginCall call) {
        String rawAlias = call.getString("alias");
        // Null becomes an empty string, which validation rejects. Trimming keeps surrounding
        // spaces from failing the pattern.
        final String alias = rawAlias == null ? "" : rawAlias.trim();

        if (!isValidAlias(alias)) {
            Log.w(TAG, "setAlias rejected: invalid alias format/length");
            call.resolve(aliasResult(false, ERROR_INVALID_ALIAS));
            return;
        }

        // Checked after validation, so a malformed alias reports -1 even without consent.
        if (!isPushReady()) {
            call.resolve(aliasResult(false, ERROR_SDK_NOT_READY));
            return;
        }

        final int sequence = ALIAS_SEQUENCE.getAndIncrement();
        // Registered before the SDK call, so a result that arrives quickly still finds its entry.
        registerPendingAliasCall(sequence, call);
        try {
            JPushInterface.setAlias(getContext(), sequence, alias);
        } catch (Throwable t) {
            Log.e(TAG, "JPushInterface.setAlias failed", t);
            // A synchronous throw resolves at once and cancels the pending timeout.
            resolvePendingAliasCall(sequence, false, ERROR_CALL_FAILED);
        }
    }

    @PluginMethod
    public void deleteAlias(PluginCall call) {
        if (!isPushReady()) {
            call.resolve(aliasResult(false, ERROR_SDK_NOT_READY));
            return;
        }

        final int sequence = ALIAS_SEQUENCE.getAndIncrement();
        registerPendingAliasCall(sequence, call);
        try {
            JPushInterface.deleteAlias(getContext(), sequence);
        } catch (Throwable t) {
            Log.e(TAG, "JPushInterface.deleteAlias failed", t);
            resolvePendingAliasCall(sequence, false, ERROR_CALL_FAILED);
        }
    }

    /** Called by {@link JPushAliasReceiver} when the JPush callback arrives. */
    static void handleAliasOperatorResult(int sequence, int errorCode) {
        // Only code 0 counts as success. An unknown or already resolved sequence is ignored.
        resolvePendingAliasCall(sequence, errorCode == 0, errorCode);
    }

    private void registerPendingAliasCall(int sequence, PluginCall call) {
        // If the result already won, the entry is gone and this run does nothing.
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "alias operation timed out, seq=" + sequence);
                resolvePendingAliasCall(sequence, false, ERROR_CALLBACK_TIMEOUT);
            }
        };
        PENDING_ALIAS_CALLS.put(sequence, new PendingAliasCall(call, timeout));
        MAIN_HANDLER.postDelayed(timeout, ALIAS_CALLBACK_TIMEOUT_MS);
    }

    private static void resolvePendingAliasCall(int sequence, boolean ok, int errorCode) {
        // The atomic remove picks a single winner among result, throw and timeout, so each call is
        // resolved at most once here.
        PendingAliasCall pending = PENDING_ALIAS_CALLS.remove(sequence);
        if (pending == null) return;
        MAIN_HANDLER.removeCallbacks(pending.timeout);
        JSObject result = new JSObject();
        result.put("ok", ok);
        result.put("errorCode", errorCode);
        pending.call.resolve(result);
    }

    private boolean isPushReady() {
        try {
            return MovieGameApplication.hasPrivacyConsent(getContext());
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean isValidAlias(String alias) {
        if (TextUtils.isEmpty(alias)) return false;
        if (!ALIAS_PATTERN.matcher(alias).matches()) return false;
        // The byte check runs only after the pattern has limited the characters, e.g. "用户123" is 9
        // + 3 = 12 bytes.
        return alias.getBytes(StandardCharsets.UTF_8).length <= ALIAS_MAX_BYTES;
    }

    private JSObject aliasResult(boolean ok, int errorCode) {
        JSObject result = new JSObject();
        result.put("ok", ok);
        result.put("errorCode", errorCode);
        return result;
    }

    private JSObject grantedResult(boolean granted) {
        JSObject result = new JSObject();
        result.put("granted", granted);
        return result;
    }
}
