/*
 * Callbacks from a camera view for errors, preview readiness, raw preview frames and captured
 * bitmaps.
 */
package com.ralnonex.tvsdk.internal;

import android.graphics.Bitmap;
import android.media.Image;

interface CameraViewEventListener {
    void onCameraError(String error);
    void onPreviewReady();
    void onBufferReady(Image image);
    void onCapturedImage(Bitmap image);
}
