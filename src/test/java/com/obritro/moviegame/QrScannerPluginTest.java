/*
 * Robolectric tests of the QrScanner plugin and its scan screen. A scan asks for the camera
 * permission, then starts QrScanCaptureActivity for a result limited to QR codes. The returned
 * activity result is mapped onto success with the content, or onto denied or cancelled.
 */
package com.obritro.moviegame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QrScannerPluginTest {

    @Test
    public void scanAsksForTheCameraAndAnswersTheCodesContent() {
        App app = App.start();
        String id = app.post("QrScanner", "scan", "{}");
        app.answerPermissions(true);
        Intent scanner = scannerStarted(app);
        assertEquals(QrScanCaptureActivity.class.getName(), scanner.getComponent().getClassName());
        assertEquals("QR_CODE", scanner.getStringExtra(Intents.Scan.FORMATS));
        // The scanner's result intent carries the content in Intents.Scan.RESULT.
        shadowOf(app.activity).receiveResult(scanner, Activity.RESULT_OK,
                new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, "TICKET-42"));
        assertEquals("{\"status\":\"success\",\"content\":\"TICKET-42\"}", app.result(id).toString());
    }

    @Test
    public void scanAnswersDeniedAndCancelled() {
        App app = App.start();
        String denied = app.post("QrScanner", "scan", "{}");
        // A refused camera permission answers denied.
        app.answerPermissions(false);
        assertEquals("{\"status\":\"denied\"}", app.result(denied).toString());
        // With CAMERA held, the next scan goes straight to the scanner with no dialog to answer.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        String cancelled = app.post("QrScanner", "scan", "{}");
        // A cancelled result with no data answers cancelled.
        shadowOf(app.activity).receiveResult(scannerStarted(app), Activity.RESULT_CANCELED, null);
        assertEquals("{\"status\":\"cancelled\"}", app.result(cancelled).toString());
    }

    private static Intent scannerStarted(App app) {
        // The scanner may start on a later turn after the permission answer, so this waits up to
        // 10 seconds for the start to be recorded; the wait's own result is not checked.
        App.waitFor(() -> shadowOf(app.activity).peekNextStartedActivityForResult() != null, 10_000);
        return shadowOf(app.activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void scanPageShowsTheScannerAndGoesBackCancelled() {
        QrScanCaptureActivity page = Robolectric.buildActivity(QrScanCaptureActivity.class).setup().get();
        assertTrue(page.findViewById(R.id.zxing_barcode_scanner) instanceof DecoratedBarcodeView);
        // The back button finishes the screen with RESULT_CANCELED.
        assertTrue(page.findViewById(R.id.qr_scan_back).performClick());
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
    }
}
