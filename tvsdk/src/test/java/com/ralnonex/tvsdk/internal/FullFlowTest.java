/*
 * Drives the SDK end to end under Robolectric with TVTestBase's helpers, and registers a back
 * camera and a front camera before each test. startTrustVisionSDK initializes, starts a
 * transaction and launches the SDK for the mode given, with the national ID card type, passive
 * liveness, and the ID sanity and tampering checks on. fullFlow captures and confirms the front
 * card with QR text, then the back without it, then three selfie frames, and returns the
 * callback's result. The tests check the results of FULL mode, of two-side card reading, and of a
 * card reading that fails.
 */
package com.ralnonex.tvsdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.widget.ImageView;

import com.ralnonex.apisdk.TVApi;
import com.ralnonex.tvsdk.R;
import com.ralnonex.tvsdk.TVCompareFacesResult;
import com.ralnonex.tvsdk.TVDetectionError;
import com.ralnonex.tvsdk.TVDetectionResult;
import com.ralnonex.tvsdk.TVSDKConfiguration;
import com.ralnonex.tvsdk.TVSDKConfiguration.TVActionMode;
import com.ralnonex.tvsdk.TVSDKConfiguration.TVLivenessMode;
import com.ralnonex.tvsdk.TVSDKUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;

public class FullFlowTest extends TVTestBase {

    @Before
    public void setUpCameras() {
        // Cameras are added again before each test, with id 0 facing back and id 1 facing front.
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
    }

    private void startTrustVisionSDK(TVActionMode mode) {
        initSdk();
        startTransaction();
        // The callback field collects the result or the error that the assertions read.
        TrustVisionSDK.startTrustVisionSDK(host, new TVSDKConfiguration.Builder(mode)
                .setCardType(cardType("vn.national_id"))
                .setLivenessMode(TVLivenessMode.PASSIVE)
                .setEnableIDSanityCheck(true)
                .setEnableDetectIdCardTampering(true)
                .build(), callback);
        launch();
    }

    /** Runs FULL to its result; the last selfie shows the front card's picture, or a blue one. */
    private TVDetectionResult fullFlow(boolean selfieOfTheCard) throws Exception {
        // the card screens run as in a new test, the Choreographer drawing at once; the selfie pauses it
        ShadowChoreographer.setPaused(false);
        // fullFlow can run twice in one test, so each run does its own init and transaction.
        startTrustVisionSDK(TVActionMode.FULL);
        // The front side carries QR text, which comes back as the raw QR of the card info.
        captureCard("ID 012345678|Nguyen Van A");
        confirm();
        // null captures the back side with no QR text.
        captureCard(null);
        confirm();
        // the card is read while the selfie is taken
        assertTrue(screen(activity) instanceof FaceDetectorFragment);
        ShadowChoreographer.setPaused(true);
        show(Color.GRAY, NEUTRAL, GOOD_FACE);
        activity.findViewById(R.id.camera_button).performClick();
        // the front camera sees the card mirrored
        Bitmap last = selfieOfTheCard ? TVSDKUtil.flipFacingBitmap((Bitmap) TVTestBase.<Bitmap>answer(
                cb -> TrustVisionSDK.downloadImage(activity.getSession().idImageId, cb))) : picture(40, 40, Color.BLUE);
        // Both runs pass the same red and green frames, so only the last frame changes the
        // face-match outcome.
        captureSelfie(picture(40, 40, Color.RED), picture(40, 40, Color.GREEN), last);
        confirm();
        awaitFinish();
        // After the result the activity stays on the scanning screen, with the card image shown.
        assertTrue(screen(activity) instanceof ScanningFragment);
        assertNotNull(((ImageView) activity.findViewById(R.id.iv_id_card)).getDrawable());
        return callback.result;
    }

    @Test
    public void fullFlowReadsTheCardTakesTheSelfieAndComparesTheFaces() throws Exception {
        // A blue last frame must not match the card's face.
        TVCompareFacesResult other = fullFlow(false).getFaceCompareResult();
        assertEquals(TVCompareFacesResult.MatchResult.UNMATCHED, other.getMatchResult());
        assertTrue(other.getScore() < 0.9);

        // This run uses the card's own picture, mirrored back, as the last frame, so the faces
        // match with a score close to 1.
        TVDetectionResult result = fullFlow(true);
        assertEquals(TVActionMode.FULL, result.getActionMode());
        assertEquals("vn.national_id", result.getCardType().getCardId());
        assertEquals("ID 012345678|Nguyen Van A", result.getCardInfoResult().getRawQR());
        // The cropped image ids equal the uploaded ids for both sides.
        assertEquals(result.getIdFrontImageId(), result.getCroppedCardFrontImageId());
        assertEquals(result.getIdBackImageId(), result.getCroppedCardBackImageId());
        assertEquals(TVCompareFacesResult.MatchResult.MATCHED, result.getFaceCompareResult().getMatchResult());
        assertEquals(1, result.getFaceCompareResult().getScore(), 0.02);
        assertTrue(result.getLivenessResult().isLive());
        // the configuration leaves the selfie sanity check off, though the client settings allow it
        assertNull(result.getSelfieSanityResult());
        assertNotNull(result.getSelfieImageId());

        // Ending the transaction must remove the local image files whose paths the result gave.
        TVTestBase.<String>answer(cb -> TrustVisionSDK.endTransaction(host, cb));
        for (String url : new String[]{result.getSelfieImageUrl(), result.getIdFrontImageUrl(), result.getIdBackImageUrl()}) {
            assertFalse(new File(url).exists());
        }
    }

    @Test
    public void twoSideReadingSkipsTheFrontSideChecksAndTheSelfie() throws Exception {
        startTrustVisionSDK(TVActionMode.READ_CARD_INFO_TWO_SIDE);
        captureCard("front");
        confirm();
        // In two-side reading, the session holds no sanity or tampering builder after the front
        // side, yet both results are good at the end.
        assertNull(activity.getSession().idSanityBuilder);
        assertNull(activity.getSession().idTamperingBuilder);
        captureCard(null);
        confirm();
        awaitFinish();

        TVDetectionResult result = callback.result;
        assertEquals("front", result.getCardInfoResult().getRawQR());
        assertTrue(result.getIdSanityResult().isGood());
        assertTrue(result.getIdTamperingResult().isGood());
        // No selfie is taken in this mode, so the selfie, liveness and face-match results stay
        // null.
        assertNull(result.getSelfieImageId());
        assertNull(result.getLivenessResult());
        assertNull(result.getFaceCompareResult());
    }

    @Test
    public void failedCardReadingGivesTheApiError() throws Exception {
        startTrustVisionSDK(TVActionMode.READ_CARD_INFO_TWO_SIDE);
        captureCard(null);
        confirm();
        captureCard(null);
        // Reset between capturing the back and confirming it; the test expects that confirm to end
        // with no result and the API error whose detail code is authentication_missing.
        TVApi.reset();
        confirm();
        awaitFinish();

        assertNull(callback.result);
        assertEquals(TVDetectionError.DETECTION_ERROR_API_ERROR, callback.error.getErrorCode());
        assertEquals("authentication_missing", callback.error.getDetailErrorCode());
    }
}
