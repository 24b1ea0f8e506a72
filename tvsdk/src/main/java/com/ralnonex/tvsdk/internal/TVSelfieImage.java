package com.ralnonex.tvsdk.internal;

import android.graphics.Bitmap;

/**
 * A captured image with the label it is uploaded under.
 */
class TVSelfieImage {
    /**
     * Fixed once built. The bitmap is kept by reference, not copied.
     */
    private final String label;
    private final Bitmap image;

    TVSelfieImage(String label, Bitmap image) {
        this.label = label;
        this.image = image;
    }

    String getLabel() {
        return label;
    }

    Bitmap getImage() {
        return image;
    }
}
