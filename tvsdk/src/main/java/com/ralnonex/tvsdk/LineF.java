package com.ralnonex.tvsdk;

/**
 * A line a * x + b * y + c = 0.
 */
public class LineF {
    /**
     * The coefficients need not be normalised; a = b = 0 describes no line.
     */
    public final float a;
    public final float b;
    public final float c;

    public LineF(float a, float b, float c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
