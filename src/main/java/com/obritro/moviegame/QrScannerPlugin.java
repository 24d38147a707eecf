/*
 * Gives JavaScript a scan method that first makes sure camera permission is granted, then opens
 * QrScanCaptureActivity restricted to QR codes. Control flows from scan, optionally through
 * cameraPermissionCallback, to launchScanner, whose activity result returns to scanResult by
 * method name. Every outcome produced here, including denial and cancellation, resolves the call
 * rather than rejecting it, so JS branches on status.
 */
package com.obritro.moviegame;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * 原生二维码扫码：通过 {@link IntentIntegrator} 启动 {@link QrScanCaptureActivity}，
 * 仅识别 QR 码，结果以 {@code {status, content?, message?}} 返回给 JS。
 */
@CapacitorPlugin(
    name = "QrScanner",
    permissions = { @Permission(strings = { Manifest.permission.CAMERA }, alias = QrScannerPlugin.CAMERA_ALIAS) }
)
public class QrScannerPlugin extends Plugin {
    static final String CAMERA_ALIAS = "camera";

    @PluginMethod
    public void scan(PluginCall call) {
        // Without the permission, the call is parked and resumes in cameraPermissionCallback,
        // found by the string name, so renaming that method breaks the flow.
        if (getPermissionState(CAMERA_ALIAS) == PermissionState.GRANTED) {
            launchScanner(call);
            return;
        }
        requestPermissionForAlias(CAMERA_ALIAS, call, "cameraPermissionCallback");
    }

    @PermissionCallback
    private void cameraPermissionCallback(PluginCall call) {
        if (getPermissionState(CAMERA_ALIAS) == PermissionState.GRANTED) {
            launchScanner(call);
            return;
        }
        // A denial resolves with status "denied" instead of rejecting.
        JSObject ret = new JSObject();
        ret.put("status", "denied");
        call.resolve(ret);
    }

    private void launchScanner(PluginCall call) {
        Activity activity = getActivity();
        IntentIntegrator integrator = new IntentIntegrator(activity);
        integrator.setCaptureActivity(QrScanCaptureActivity.class);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setPrompt("将二维码放入框内");
        integrator.setBeepEnabled(true);
        integrator.setOrientationLocked(true);
        // No barcode image is requested, so only the decoded text comes back.
        integrator.setBarcodeImageEnabled(false);
        Intent intent = integrator.createScanIntent();
        // "scanResult" must match the @ActivityCallback method's name for the result to be
        // delivered.
        startActivityForResult(call, intent, "scanResult");
    }

    @ActivityCallback
    private void scanResult(PluginCall call, ActivityResult result) {
        if (call == null) {
            return;
        }
        JSObject ret = new JSObject();
        IntentResult scanResult = IntentIntegrator.parseActivityResult(
            result.getResultCode(),
            result.getData()
        );

        // A null parse is split by result code: RESULT_CANCELED, which the capture screen's back
        // handlers set, gives cancelled; any other code gives error with a message.
        if (scanResult == null) {
            if (result.getResultCode() == Activity.RESULT_CANCELED) {
                ret.put("status", "cancelled");
            } else {
                ret.put("status", "error");
                ret.put("message", "扫码未返回结果。");
            }
            call.resolve(ret);
            return;
        }

        // A parsed result without contents is also reported as cancelled.
        if (scanResult.getContents() == null) {
            ret.put("status", "cancelled");
            call.resolve(ret);
            return;
        }

        ret.put("status", "success");
        ret.put("content", scanResult.getContents());
        call.resolve(ret);
    }
}
