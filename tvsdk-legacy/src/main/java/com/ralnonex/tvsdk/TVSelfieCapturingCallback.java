/*
 * Reports a selfie capture outcome: a list of bitmaps, an error, or cancellation.
 */
package com.ralnonex.tvsdk;

import android.graphics.Bitmap;

import java.util.List;

public interface TVSelfieCapturingCallback {

    void onSuccess(List<Bitmap> images);

    void onError(TVCaptureError error);

    void onCanceled();
}
