/*
 * Callbacks that LivenessDetector uses to report per-frame face checks, landmarks, step changes,
 * failures and final success with its combined server checking result.
 */
package com.ralnonex.tvsdk.internal;

import android.graphics.Bitmap;
import android.graphics.PointF;

import java.util.List;

interface LivenessDetectorListener {
    void onDetectionSuccess(Bitmap image, LivenessDetector.CheckingResult livenessCheckingResult);
    void onFaceDetected(Bitmap image);
    void onDetectionFailed(String message);
    void onMovedToNextStep(FaceDetectionType faceDetectionType, Bitmap image);
    void onFaceLandmarkDetected(Bitmap faceBitmap, List<PointF> pointFList);
}
