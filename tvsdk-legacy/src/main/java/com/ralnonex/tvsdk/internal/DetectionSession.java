/*
 * Mutable state shared by the flow's steps: selfie frames, front and back ID images, and any
 * error.
 */
package com.ralnonex.tvsdk.internal;

import android.graphics.Bitmap;

import com.ralnonex.tvsdk.TVCaptureError;

import java.util.List;

class DetectionSession {
    List<Bitmap> selfieImages;
    Bitmap idImage;
    Bitmap idBackImage;
    TVCaptureError error;
}
