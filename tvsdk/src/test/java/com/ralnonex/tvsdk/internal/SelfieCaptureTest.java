package com.ralnonex.tvsdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.view.View;
import android.widget.ImageView;

import com.ralnonex.apisdk.TVApi;
import com.ralnonex.tvsdk.R;
import com.ralnonex.tvsdk.TVDetectionResult;
import com.ralnonex.tvsdk.TVSDKConfiguration.TVLivenessMode;
import com.ralnonex.tvsdk.TVSelfieConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelfieCaptureTest extends TVTestBase {
    /**
     * UP and DOWN differ only in the sixth number, 60 against 72. LEFT and RIGHT share 66 there
     * and differ only in the last four.
     */
    private static final float[] UP = {52, 56, 76, 56, 64, 60, 64, 80, 40, 60, 88, 60};
    private static final float[] DOWN = {52, 56, 76, 56, 64, 72, 64, 80, 40, 60, 88, 60};
    private static final float[] LEFT = {52, 56, 76, 56, 64, 66, 64, 80, 40, 60, 80, 57};
    private static final float[] RIGHT = {52, 56, 76, 56, 64, 66, 64, 80, 48, 57, 88, 60};

    @Before
    public void setUpCamera() {
        // Selfies use the front camera, so no back camera is added.
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
    }

    private void startSelfieCapturing(TVLivenessMode mode, boolean verticalChecking) {
        initSdk();
        startTransaction();
        TrustVisionSDK.startSelfieCapturing(host, new TVSelfieConfiguration.Builder()
                .setLivenessMode(mode)
                .setEnableVerticalChecking(verticalChecking)
                .setEnableSelfieSanityCheck(true)
                .build(), callback);
        launch();
        // frames come as the clock moves: the capture's progress animation does not run the clock ahead
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void passiveSelfieIsCapturedConfirmedAndCheckedForLiveness() throws Exception {
        startSelfieCapturing(TVLivenessMode.PASSIVE, false);
        show(Color.GRAY, NEUTRAL, GOOD_FACE);
        assertEquals(context().getString(R.string.txt_capture_now), text(R.id.liveness_layout_promptText));
        activity.findViewById(R.id.camera_button).performClick();
        // leaving the screen during the countdown stops the capture; back on it, the user captures anew
        controller.pause().resume();
        // 4000 ms pass with no capture, and the screen stays on the face detector rather than the
        // confirmation.
        idleFor(4000);
        assertTrue(screen(activity) instanceof FaceDetectorFragment);
        show(Color.GRAY, NEUTRAL, GOOD_FACE);
        activity.findViewById(R.id.camera_button).performClick();

        Bitmap last = picture(40, 40, Color.RED);
        // The left half stays red; the right half, x from 20 to 39, turns blue.
        for (int x = 20; x < 40; x++) {
            for (int y = 0; y < 40; y++) {
                last.setPixel(x, y, Color.BLUE);
            }
        }
        // Of the three frames, only the last is shown and uploaded.
        captureSelfie(picture(40, 40, Color.GREEN), picture(40, 40, Color.YELLOW), last);
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_selfie)).getDrawable()).getBitmap();
        // The preview shows the selfie mirrored. Pixel x 5 comes from x 34 of the 40-wide capture,
        // which is in the blue half.
        assertEquals(Color.BLUE, shown.getPixel(5, 5));
        confirm();
        awaitFinish();

        TVDetectionResult result = callback.result;
        assertTrue(result.getLivenessResult().isLive());
        // With a delta of 0, the score must be exactly 1.
        assertEquals(1, result.getLivenessResult().getScore(), 0);
        assertTrue(result.getSelfieSanityResult().isGood());
        Bitmap uploaded = (Bitmap) TVTestBase.<Bitmap>answer(cb -> TrustVisionSDK.downloadImage(result.getSelfieImageId(), cb));
        // The upload is mirrored the same way as the preview.
        assertEquals(Color.BLUE, uploaded.getPixel(2, 2));
        // Without endTransaction, the local file stays.
        assertTrue(new File(result.getSelfieImageUrl()).exists());
    }

    @Test
    public void facePromptsTellWhatIsWrongWithTheFace() {
        addMotionSensors();
        startSelfieCapturing(TVLivenessMode.PASSIVE, true);
        // With vertical checking on, this tilt blocks capture even for a good face.
        tilt(5, 8, 0);

        Map<Integer, float[][]> faces = new HashMap<>();
        // Each case is shown on its own, so the map's order does not matter.
        faces.put(R.string.face_not_found, new float[0][]);
        faces.put(R.string.multiple_face, new float[][]{GOOD_FACE, {20, 20, 24}});
        // With the first two numbers at 64, 40 is too small and 100 too large. A first number of
        // 30 is outside the rect.
        faces.put(R.string.face_too_small, new float[][]{{64, 64, 40}});
        faces.put(R.string.face_too_large, new float[][]{{64, 64, 100}});
        faces.put(R.string.face_out_of_rect, new float[][]{{30, 64, 56}});
        // The face is fine here, and only the tilt from above disables capture.
        faces.put(R.string.keep_phone_vertically, new float[][]{GOOD_FACE});
        for (Map.Entry<Integer, float[][]> face : faces.entrySet()) {
            show(Color.GRAY, NEUTRAL, face.getValue());
            assertEquals(context().getString(face.getKey()), text(R.id.liveness_layout_promptText));
            assertFalse(activity.findViewById(R.id.camera_button).isEnabled());
        }

        // All of gravity on y is an upright phone, so vertical checking passes.
        tilt(0, 9.8f, 0);
        show(Color.GRAY, NEUTRAL, GOOD_FACE);
        assertEquals(context().getString(R.string.txt_capture_now), text(R.id.liveness_layout_promptText));
        assertTrue(activity.findViewById(R.id.camera_button).isEnabled());
    }

    /**
     * Plays the gestures that the prompts ask for; the first frame of each step looks straight ahead (none
     * in a step whose neutral face is null).
     */
    private void doGestures(Bitmap... neutralFaces) throws InterruptedException {
        // The keys are the prompt strings, so the gesture order is read off the screen rather than
        // fixed.
        Map<String, float[]> gestures = new HashMap<>();
        gestures.put(context().getString(R.string.gesture_face_up), UP);
        gestures.put(context().getString(R.string.gesture_face_down), DOWN);
        gestures.put(context().getString(R.string.gesture_turn_left), LEFT);
        gestures.put(context().getString(R.string.gesture_turn_right), RIGHT);
        show(Color.GRAY, NEUTRAL, GOOD_FACE);
        // There are three gesture steps, then a look straight ahead.
        for (int step = 0; step < 3; step++) {
            // Wall time passes here, not the Robolectric clock: just over 2 s before the prompt is
            // read.
            Thread.sleep(2050);
            float[] gesture = gestures.get(text(R.id.liveness_gesture_prompt));
            // A null neutral face skips the straight-ahead frame for that step.
            if (neutralFaces[step] != null) {
                show(neutralFaces[step], NEUTRAL, GOOD_FACE);
            }
            show(Color.GRAY, gesture, GOOD_FACE);
            // 1100 ms of clock pass after each gesture before the next step.
            idleFor(1100);
        }
        assertEquals(context().getString(R.string.gesture_look_straight), text(R.id.liveness_gesture_prompt));
        // The fourth neutral face comes after the look-straight prompt, and the last array slot is
        // always shown.
        show(neutralFaces[3], NEUTRAL, GOOD_FACE);
        idleFor(1100);
    }

    @Test
    public void activeGesturesLeadToALiveResult() throws Exception {
        startSelfieCapturing(TVLivenessMode.ACTIVE, false);
        // back from another app, the gestures start again: still no button to capture without them
        controller.pause().resume();
        // ACTIVE mode hides the capture button, so the selfie is taken only after the gestures.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.camera_button).getVisibility());
        doGestures(face(0), face(0), face(0), face(0));
        captureSelfie(picture(40, 40, Color.RED));
        confirm();
        awaitFinish();

        assertTrue(callback.result.getLivenessResult().isLive());
        assertEquals(1, callback.result.getLivenessResult().getScore(), 0);
    }

    /** A frame of one face that moved a little: the first pixels of its middle row changed. */
    private static Bitmap face(int moved) {
        Bitmap frame = picture(640, 480, Color.GRAY);
        for (int x = 0; x < moved; x++) {
            frame.setPixel(320 + x, 240, Color.WHITE);
        }
        return frame;
    }

    @Test
    public void hybridGesturesCheckLivenessAndFaceMatchingOfTheNeutralFaces() throws Exception {
        startSelfieCapturing(TVLivenessMode.HYBRID, false);
        // the neutral faces are of one face (matched) and differ a little (live)
        doGestures(face(1), face(2), face(3), face(4));
        captureSelfie(picture(40, 40, Color.RED));
        confirm();
        awaitFinish();
        assertTrue(callback.result.getLivenessResult().isLive());

        callback.result = null;
        startSelfieCapturing(TVLivenessMode.HYBRID, false);
        // the last neutral face is another picture: not matched
        doGestures(face(1), face(2), face(3), picture(640, 480, Color.YELLOW));
        captureSelfie(picture(40, 40, Color.RED));
        confirm();
        awaitFinish();
        assertFalse(callback.result.getLivenessResult().isLive());

        callback.result = null;
        startSelfieCapturing(TVLivenessMode.HYBRID, false);
        show(Color.GRAY, NEUTRAL, GOOD_FACE);
        Thread.sleep(2050);
        show(face(1), NEUTRAL, GOOD_FACE);
        // the gestures start again after a pause: the neutral face taken before it is not checked with the
        // new ones (it has the bytes of the first new one, which liveness would take for a replay)
        controller.pause().resume();
        // The first two steps get no neutral face. face(1) comes in the third step and face(2) on
        // the look straight.
        doGestures(null, null, face(1), face(2));
        captureSelfie(picture(40, 40, Color.RED));
        confirm();
        awaitFinish();
        assertTrue(callback.result.getLivenessResult().isLive());
    }

    @Test
    public void selfieUploadsThatFailOrFinishOutOfOrderAreSentAgainOnConfirmAndKeepTheirOrder() throws Exception {
        startSelfieCapturing(TVLivenessMode.PASSIVE, false);
        show(Color.GRAY, NEUTRAL, GOOD_FACE);
        activity.findViewById(R.id.camera_button).performClick();
        // the uploads are held, to finish as the test says
        List<Runnable> uploads = new ArrayList<>();
        // Upload tasks are queued rather than run. Indices 0 to 2 are the three captures, and
        // later ones are the re-sends on confirm.
        ShadowPausedAsyncTask.overrideExecutor(uploads::add);
        captureSelfie(picture(40, 40, Color.GREEN), picture(40, 40, Color.YELLOW), picture(40, 40, Color.BLUE));

        // in the background, the last upload finishes first and the first one fails
        uploads.get(2).run();
        idle();
        // Upload 0 runs without credentials and fails. initSdk restores them before upload 1.
        TVApi.reset();
        uploads.get(0).run();
        idle();
        initSdk();
        uploads.get(1).run();
        idle();

        // on confirm, the images go again; the last one sent finishes first
        confirm();
        // The re-sends run from the last one down to index 3, so they finish out of order.
        for (int i = uploads.size() - 1; i >= 3; i--) {
            uploads.get(i).run();
        }
        idle();
        awaitFinish();
        assertTrue(callback.result.getLivenessResult().isLive());
        Bitmap selfie = (Bitmap) TVTestBase.<Bitmap>answer(cb -> TrustVisionSDK.downloadImage(callback.result.getSelfieImageId(), cb));
        // The last capture, the blue one, is still the selfie despite that order.
        assertEquals(Color.BLUE, selfie.getPixel(2, 2));
    }

    @Test
    public void screensThatTheSystemRecreatesGoOnWithTheSelfieStep() throws Exception {
        initSdk();
        startTransaction();
        TrustVisionSDK.startSelfieCapturing(host, new TVSelfieConfiguration.Builder().build(), callback);
        // recreated (a rotation) while the camera permission is asked for, before any step started
        controller = Robolectric.buildActivity(TrustVisionActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        controller.recreate();
        // The permission is granted, and the answer goes by hand to the recreated activity, which
        // must then start the selfie step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity = controller.get();
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(screen(activity) instanceof FaceDetectorFragment);

        // recreated on the confirmation screen: the selfie is taken again
        ShadowChoreographer.setPaused(true);
        show(Color.GRAY, NEUTRAL, GOOD_FACE);
        activity.findViewById(R.id.camera_button).performClick();
        captureSelfie(picture(40, 40, Color.GREEN), picture(40, 40, Color.YELLOW), picture(40, 40, Color.BLUE));
        // (Robolectric attaches the new window only with the frames running)
        ShadowChoreographer.setPaused(false);
        idle();
        controller.recreate();
        activity = controller.get();
        idle();
        // After the recreation on the confirmation screen, the face screen is back and nothing has
        // been reported.
        assertTrue(screen(activity) instanceof FaceDetectorFragment);
        assertNull(callback.result);
    }
}
