/*
 * Lets the web layer check and request the RECORD_AUDIO permission and open the app's system
 * settings page. State is reported as "granted", "denied" or "prompt". request skips the prompt
 * when the permission is already held; otherwise Capacitor prompts and the callback reports the
 * resulting state.
 */
package com.obritro.moviegame;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "MicPermission",
    permissions = {
        @Permission(alias = MicPermissionPlugin.MIC_ALIAS, strings = { Manifest.permission.RECORD_AUDIO })
    }
)
public class MicPermissionPlugin extends Plugin {

    static final String MIC_ALIAS = "microphone";

    @PluginMethod
    public void check(PluginCall call) {
        call.resolve(stateResult(currentState()));
    }

    @PluginMethod
    public void request(PluginCall call) {
        if (isGranted()) {
            call.resolve(stateResult("granted"));
            return;
        }
        // Capacitor calls micPermissionCallback by this name once the user answers.
        requestPermissionForAlias(MIC_ALIAS, call, "micPermissionCallback");
    }

    @PermissionCallback
    private void micPermissionCallback(PluginCall call) {
        call.resolve(stateResult(currentState()));
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        JSObject result = new JSObject();
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
            // NEW_TASK lets the settings screen start from the plugin's context, which may not be
            // an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            result.put("opened", true);
        } catch (Exception e) {
            result.put("opened", false);
        }
        call.resolve(result);
    }

    private boolean isGranted() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    private String currentState() {
        if (isGranted()) return "granted";
        // When the permission isn't held, only Capacitor's DENIED state maps to "denied"; every
        // other state reads "prompt".
        return getPermissionState(MIC_ALIAS) == PermissionState.DENIED ? "denied" : "prompt";
    }

    private JSObject stateResult(String state) {
        JSObject result = new JSObject();
        result.put("state", state);
        return result;
    }
}
