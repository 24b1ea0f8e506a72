/*
 * Runs LivenessDetector on its own, with no activity, and records through its listener the failure
 * messages and the size of each face image it reports. After start and the preview size, one frame
 * goes in before this test sets any face outputs and one after, so the first gives the not-found
 * message and the second a face.
 */
package com.ralnonex.tvsdk.internal;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.Surface;

import com.ralnonex.tvsdk.R;
import com.ralnonex.tvsdk.TVSDKConfiguration;
import com.ralnonex.tvsdk.TVSelfieConfiguration;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class LivenessModelTest extends TVTestBase {
    @Test
    public void detectorMadeFromTheShippedModelFindsTheFaceTheInterpreterDescribes() {
        final List<String> seen = new ArrayList<>();
        LivenessDetector detector = new LivenessDetector(context());
        detector.setConfiguration(new TVSDKConfiguration(new TVSelfieConfiguration.Builder().build()));
        detector.setDetectorListener(new LivenessDetectorListener() {
            @Override
            public void onDetectionSuccess(Bitmap image, LivenessDetector.CheckingResult result) {
            }

            @Override
            public void onFaceDetected(Bitmap image) {
                seen.add("face " + image.getWidth() + "x" + image.getHeight());
            }

            @Override
            public void onDetectionFailed(String message) {
                seen.add(message);
            }

            @Override
            public void onMovedToNextStep(FaceDetectionType type, Bitmap image) {
            }

            @Override
            public void onFaceLandmarkDetected(Bitmap faceBitmap, List<PointF> points) {
            }
        });
        // The detector is started and told the 640 by 480 preview size before any frame comes.
        detector.start();
        detector.onPreviewReady(640, 480);

        idleFor(250);
        detector.doDetection(frame(picture(640, 480, Color.GRAY)), Surface.ROTATION_270);
        // One good-sized face in the middle, set between the frames so only the second sees it.
        faces(NEUTRAL, new float[]{64, 64, 64});
        idleFor(250);
        detector.doDetection(frame(picture(640, 480, Color.GRAY)), Surface.ROTATION_270);

        assertEquals(context().getString(R.string.face_not_found), seen.get(0));
        // The 640 by 480 frame, given with ROTATION_270, comes back as a 480 by 640 face image.
        assertEquals("face 480x640", seen.get(1));
    }
}
