/*
 * Declares setters for a view finder overlay's laser, mask, border, offset and square-shape
 * options, along with setupViewFinder, the framing rectangle and the view's size.
 */
package com.ralnonex.tvsdk.internal;

import android.graphics.Rect;

interface IViewFinder {
    void setLaserColor(int laserColor);

    void setMaskColor(int maskColor);

    void setBorderColor(int borderColor);

    void setBorderStrokeWidth(int borderStrokeWidth);

    void setBorderLineLength(int borderLineLength);

    void setLaserEnabled(boolean isLaserEnabled);

    void setBorderCornerRounded(boolean isBorderCornerRounded);

    void setBorderAlpha(float alpha);

    void setBorderCornerRadius(int borderCornerRadius);

    void setViewFinderOffset(int offset);

    void setSquareViewFinder(boolean isSquareViewFinder);

    void setupViewFinder();

    Rect getFramingRect();

    int getWidth();

    int getHeight();
}
