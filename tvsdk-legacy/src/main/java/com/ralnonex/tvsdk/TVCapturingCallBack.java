/*
 * Reports a capture outcome: face and ID-card bitmaps, an error, or cancellation.
 */
package com.ralnonex.tvsdk;

import android.graphics.Bitmap;

public interface TVCapturingCallBack {

    void onSuccess(Bitmap faceImage, Bitmap idCardImage);

    void onError(TVCaptureError error);

    void onCanceled();
}
