/*
 * Callbacks from LivenessDetector: per-frame failure reasons, each accepted face and its
 * landmarks, each move to a new step, and final success with the images to use.
 */
package com.ralnonex.tvsdk.internal;

import android.graphics.Bitmap;
import android.graphics.PointF;

import java.util.List;

interface LivenessDetectorListener {
    void onDetectionFailed(String message);

    void onMovedToNextStep(FaceDetectionType nextFaceDetectionType, Bitmap bitmap);

    void onDetectionSuccess(List<Bitmap> successfulImages,
                            LivenessDetector.CheckingResult checkingResult);

    void onFaceDetected(Bitmap bitmap);
    void onFaceLandmarkDetected(Bitmap faceBitmap, List<PointF> landmarks);
}
