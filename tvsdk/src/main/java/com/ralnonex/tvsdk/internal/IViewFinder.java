package com.ralnonex.tvsdk.internal;

import android.graphics.Rect;

interface IViewFinder {
    void setLaserColor(int tvsdk_laser_color);

    void setMaskColor(int tvsdk_mask_color);

    void setBorderColor(int tvsdk_border_color);

    void setBorderStrokeWidth(int dimen);

    void setBorderLineLength(int dimen);

    void setLaserEnabled(boolean b);

    void setBorderCornerRounded(boolean b);

    void setBorderAlpha(float v);

    void setBorderCornerRadius(int dimen);

    void setViewFinderOffset(int dimen);

    void setSquareViewFinder(boolean b);

    void setupViewFinder();

    Rect getFramingRect();

    int getWidth();

    int getHeight();
}
