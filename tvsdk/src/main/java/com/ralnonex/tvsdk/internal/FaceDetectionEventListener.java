/*
 * Callback pair for a face detection run: one method for failure and one for a finished result.
 */
package com.ralnonex.tvsdk.internal;

import com.ralnonex.tvsdk.TVDetectionError;
import com.ralnonex.tvsdk.TVDetectionResult;

interface FaceDetectionEventListener {
    void onError(TVDetectionError error);

    void onSuccess(TVDetectionResult result);
}
