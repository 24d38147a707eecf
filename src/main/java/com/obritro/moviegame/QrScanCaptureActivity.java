/*
 * Hosts the ZXing scan screen that QrScannerPlugin launches; both its back button and the system
 * back key finish with RESULT_CANCELED. A CaptureManager created in onCreate owns the decoding
 * session. Resume, pause, destroy, state-save and permission-result callbacks are all forwarded to
 * it, so onCreate must have set the field before they fire. Key presses are offered to the barcode
 * view first.
 */
package com.obritro.moviegame;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * 扫码页：基于 ZXing {@link CaptureManager} 与 {@link DecoratedBarcodeView}，
 * 提供返回按钮并在扫码期间保持屏幕常亮。
 */
public class QrScanCaptureActivity extends AppCompatActivity {
    private CaptureManager capture;
    private DecoratedBarcodeView barcodeScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_qr_scan);
        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
        barcodeScannerView.setStatusText("将二维码放入框内");
        findViewById(R.id.qr_scan_back).setOnClickListener(view -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        capture = new CaptureManager(this, barcodeScannerView);
        // Reads the scan settings carried by the launching intent and any saved state before
        // decode() starts scanning, so those settings are in place first.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        // 缺少相机权限时显示提示对话框
        capture.setShowMissingCameraPermissionDialog(true);
        capture.decode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                          @NonNull String[] permissions,
                                          @NonNull int[] grantResults) {
        // Forwarding is what lets the capture manager learn whether camera permission was granted.
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only keys the barcode view does not handle reach the default Activity handling.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // The result is set before super finishes the Activity, so the caller receives
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
