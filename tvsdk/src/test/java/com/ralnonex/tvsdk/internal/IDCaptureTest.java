/*
 * Drives the SDK's ID-card capture from a host activity under Robolectric, through the shared
 * fields and helpers of TVTestBase: start with a card type, take a picture on the camera listener,
 * confirm, wait for the finishing timer, then read what the Recorder callback got. Each test goes
 * through startIDCapturing, whose order of setup the flow needs. The tests cover a one-sided card,
 * a card with a back side, a failed upload with a retry, cancel, denied permission, a missing
 * camera and the tilt check.
 */
package com.ralnonex.tvsdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.widget.TextView;

import com.ralnonex.apisdk.TVApi;
import com.ralnonex.tvsdk.R;
import com.ralnonex.tvsdk.TVDetectionError;
import com.ralnonex.tvsdk.TVDetectionResult;
import com.ralnonex.tvsdk.TVIDConfiguration;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class IDCaptureTest extends TVTestBase {

    /**
     * The SDK must be initialised and a transaction started before the start call, and the back
     * camera registered before launch builds the activity the host asked for; sanity and tampering
     * checks are on, so the result carries both verdicts.
     */
    private void startIDCapturing(String cardId, boolean tiltChecking) {
        initSdk();
        startTransaction();
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        TrustVisionSDK.startIDCapturing(host, new TVIDConfiguration.Builder()
                .setCardType(cardType(cardId))
                .setEnableIDSanityCheck(true)
                .setEnableDetectIdCardTampering(true)
                .setEnableTiltChecking(tiltChecking)
                .build(), callback);
        launch();
    }

    private String label() {
        return text(R.id.tv_card_side);
    }

    @Test
    public void frontSideIsCapturedCroppedToTheCardConfirmedAndUploaded() throws Exception {
        startIDCapturing("vn.passport", false);
        assertEquals(context().getString(R.string.id_detector_txt_front_side), label());

        // No text, so the white capture carries no QR code; it is landscape and twice the
        // preview's size.
        captureCard(null);
        assertTrue(screen(activity) instanceof IDDetectorConfirmFragment);
        confirm();
        awaitFinish();

        TVDetectionResult result = callback.result;
        // answer hands back whatever reached the callback, so a download error would surface here
        // as a ClassCastException rather than a bitmap.
        Bitmap uploaded = (Bitmap) TVTestBase.<Bitmap>answer(cb -> TrustVisionSDK.downloadImage(result.getIdFrontImageId(), cb));
        // Width over height must be within 0.02 of 2/3: 400 by 600 gives 0.667, while the
        // landscape capture as taken would be above 1.
        assertEquals(2 / 3f, (float) uploaded.getWidth() / uploaded.getHeight(), 0.02);
        assertTrue(new File(result.getIdFrontImageUrl()).getName().equals("id.png"));
        assertNull(result.getIdBackImageId());
        assertTrue(result.getIdSanityResult().isGood());
        assertTrue(result.getIdTamperingResult().isGood());
    }

    @Test
    public void cardThatRequiresItsBackSideIsCapturedAgainOnTheBackSide() throws Exception {
        startIDCapturing("vn.national_id", false);
        captureCard(null);
        confirm();
        // After the front is confirmed the prompt switches to the back side, and the second
        // captureCard reads the detector screen again.
        assertEquals(context().getString(R.string.id_detector_txt_back_side), label());
        captureCard(null);
        confirm();
        awaitFinish();

        assertNotNull(callback.result.getIdFrontImageId());
        assertNotNull(callback.result.getIdBackImageId());
        assertTrue(new File(callback.result.getIdBackImageUrl()).exists());
    }

    @Test
    public void failedUploadShowsTheErrorScreenAndTryAgainGoesBackToCapture() throws Exception {
        startIDCapturing("vn.passport", false);
        // Reset after the start and before the upload, so the upload on confirm fails with an
        // authorization error.
        TVApi.reset();
        captureCard(null);
        confirm();

        assertTrue(screen(activity) instanceof IDDetectorErrorFragment);
        // The first row of the error list holds the upload's message.
        TextView error = (TextView) ((android.view.ViewGroup) activity.findViewById(R.id.rv_errors)).getChildAt(0);
        assertTrue(error.getText().toString().startsWith("No authorization"));
        activity.findViewById(R.id.ib_try_again).performClick();
        idle();
        assertTrue(screen(activity) instanceof IDDetectorFragment);
        // Trying again goes back to capture without reporting anything to the host.
        assertNull(callback.result);
    }

    @Test
    public void closeCancelsAndMissingPermissionOrCameraGiveErrors() throws Exception {
        // The three cases share one callback: cancel sets canceled, and each later case overwrites
        // error.
        startIDCapturing("vn.passport", false);
        activity.findViewById(R.id.btn_close).performClick();
        assertTrue(callback.canceled);

        TrustVisionSDK.startIDCapturing(host, new TVIDConfiguration.Builder().setCardType(cardType("vn.passport")).build(), callback);
        // Denied before the activity is built, so it has to ask; the call below plays the user
        // refusing.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        TrustVisionActivity denied = Robolectric.buildActivity(TrustVisionActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        denied.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(TVDetectionError.DETECTION_ERROR_PERMISSION_MISSING, callback.error.getErrorCode());

        TrustVisionSDK.startIDCapturing(host, new TVIDConfiguration.Builder().setCardType(cardType("vn.passport")).build(), callback);
        // launch grants the permission again, so only the missing camera can fail this start.
        shadowOf(context().getSystemService(android.hardware.camera2.CameraManager.class)).removeCamera("0");
        launch();
        assertEquals(TVDetectionError.DETECTION_ERROR_CAMERA_ERROR, callback.error.getErrorCode());
        assertEquals(context().getString(R.string.camera_error), callback.error.getErrorDescription());
    }

    @Test
    public void tiltedPhoneDisablesTheCaptureButton() throws Exception {
        // The sensors are added before the capture screen starts, the order TVTestBase asks for.
        addMotionSensors();
        startIDCapturing("vn.passport", true);
        TextView error = activity.findViewById(R.id.tv_id_card_error);

        // Gravity almost all along y means the phone stands upright, so capture is blocked with
        // the not-horizontal message.
        tilt(0, 9.8f, 0.5f);
        assertFalse(activity.findViewById(R.id.camera_button).isEnabled());
        assertEquals(context().getString(R.string.phone_not_horizontal), error.getText().toString());

        // Gravity along z means the phone lies flat; the button comes back and the message clears
        // to empty.
        tilt(0, 0.5f, 9.8f);
        assertTrue(activity.findViewById(R.id.camera_button).isEnabled());
        assertEquals("", error.getText().toString());
    }
}
