/*
 * Puts a QR scanner fragment over a running national-ID capture and feeds hand-made YUV frames
 * straight to its camera listener. Decoded texts collect in scanned, and a decode returns to the
 * ID detector screen beneath the scanner. The other test lets the clock run to check the countdown
 * and its timeout error.
 */
package com.ralnonex.tvsdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralnonex.tvsdk.R;
import com.ralnonex.tvsdk.TVDetectionError;
import com.ralnonex.tvsdk.TVIDConfiguration;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class QRScannerTest extends TVTestBase {
    /**
     * Texts the listener was given, in order; JUnit makes a new instance, so a new list, for each
     * test.
     */
    private final List<String> scanned = new ArrayList<>();

    /** A host adds the QR scanner to the running TrustVisionActivity, on the back stack. */
    @Before
    public void addScanner() {
        // The back camera is registered before the SDK starts the capture screen.
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        initSdk();
        TrustVisionSDK.startIDCapturing(host, new TVIDConfiguration.Builder()
                .setCardType(cardType("vn.national_id")).build(), callback);
        launch();
        QRScannerFragment scanner = new QRScannerFragment();
        scanner.setQRListener(result -> scanned.add(result.getText()));
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_layout, scanner).addToBackStack(null).commit();
        idle();
    }

    private CameraView camera() {
        // The camera view is the first child of the first child of scanner_view, so this breaks if
        // that nesting changes.
        ViewGroup scannerView = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.scanner_view)).getChildAt(0);
        return (CameraView) scannerView.getChildAt(0);
    }

    @Test
    public void frameHoldingAQRCodeGivesItsTextAndClosesTheScanner() throws Exception {
        assertTrue(screen(activity) instanceof QRScannerFragment);
        // A preview size means the camera is open before any frame is fed.
        assertNotNull(camera().getPreviewSize());

        // a barcode that is not a QR code is not taken
        camera().mListener.onBufferReady(frame(withCode(picture(640, 480, Color.WHITE),
                new EAN13Writer().encode("4006381333931", BarcodeFormat.EAN_13, 400, 200))));
        idle();
        // The EAN-13 barcode yields no text, and the scanner stays up.
        assertTrue(scanned.isEmpty());
        assertTrue(screen(activity) instanceof QRScannerFragment);
        // the QR code comes in a frame whose rows are padded to a longer stride
        camera().mListener.onBufferReady(frame(withCode(picture(640, 480, Color.WHITE),
                new QRCodeWriter().encode("TV-QR-0042", BarcodeFormat.QR_CODE, 240, 240)), 64));
        // With 64 bytes of padding the luma row stride is 704 for this 640-pixel width, so a
        // reader that took the stride to equal the width would misplace rows.
        idle();

        // Exactly one text: the barcode frame added nothing.
        assertEquals(List.of("TV-QR-0042"), scanned);
        assertTrue(screen(activity) instanceof IDDetectorFragment);
    }

    @Test
    public void countdownShowsTheSecondsLeftAndTimesOutWithAnError() {
        // After 10 of 30 seconds: 20 are left, and 10/30 of 100 is 33 once truncated.
        idleFor(10000);
        assertEquals("20", text(R.id.timeout_auto_text));
        assertEquals(33, ((CircleProgressBar) activity.findViewById(R.id.timeout_auto_progress_bar)).getProgress());

        // 21 more seconds, 31 in all, pass the end of the countdown, which fails the capture with
        // an API error and the QR message.
        idleFor(21000);
        assertEquals(TVDetectionError.DETECTION_ERROR_API_ERROR, callback.error.getErrorCode());
        assertEquals(context().getString(R.string.qr_id_error), callback.error.getErrorDescription());
    }
}
