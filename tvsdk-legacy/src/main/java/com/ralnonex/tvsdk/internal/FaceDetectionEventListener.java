/*
 * Callbacks for a face detection step: one for a finished result, one for a capture error.
 */
package com.ralnonex.tvsdk.internal;

import com.ralnonex.tvsdk.TVCaptureError;
import com.ralnonex.tvsdk.TVDetectionResult;

interface FaceDetectionEventListener {
    void onSuccess(TVDetectionResult detectionResult);
    void onError(TVCaptureError error);
}
