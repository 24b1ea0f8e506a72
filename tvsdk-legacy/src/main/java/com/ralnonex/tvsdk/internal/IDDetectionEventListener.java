/*
 * Callback pair reporting an ID card capture outcome: the card bitmap or a capture error.
 */
package com.ralnonex.tvsdk.internal;

import android.graphics.Bitmap;

import com.ralnonex.tvsdk.TVCaptureError;

interface IDDetectionEventListener {
    void onSuccess(Bitmap idCardImage);
    void onError(TVCaptureError error);
}
