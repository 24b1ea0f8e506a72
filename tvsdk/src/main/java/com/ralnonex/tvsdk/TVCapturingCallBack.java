/*
 * Callback receiving a capture flow's detection result, error or cancellation.
 */
package com.ralnonex.tvsdk;

public interface TVCapturingCallBack {
    void onSuccess(TVDetectionResult result);

    void onError(TVDetectionError error);

    void onCanceled();

}
