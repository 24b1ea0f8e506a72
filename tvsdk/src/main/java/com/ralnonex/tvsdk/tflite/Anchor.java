/*
 * Immutable record of one anchor's center and size, as the anchor generator writes them and the
 * box decoders read them.
 */
package com.ralnonex.tvsdk.tflite;

import android.support.annotation.NonNull;

public class Anchor {
    public final float x_center;
    public final float y_center;
    public final float h;
    public final float w;
    /**
     * Height comes before width here, so swapped arguments at a call site would still compile.
     */
    public Anchor(float x_center, float y_center, float h, float w) {
        this.x_center = x_center;
        this.y_center = y_center;
        this.h = h;
        this.w = w;
    }

    @Override
    @NonNull
    public String toString() {
        return "Anchor(" + x_center + ", " + y_center + ", " + h + ", " + w + ")";
    }
}
