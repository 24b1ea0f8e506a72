/*
 * Pairs a face action code, one of the constants below, with a time interval. The one-argument
 * constructor sets the interval to 0.
 */
package com.ralnonex.tvsdk.internal;

import android.support.annotation.Nullable;

class FaceDetectionType {
    static final int NONE = 0;
    static final int NEUTRAL = 1;
    static final int OPEN_LEFT_EYE = 2;
    static final int OPEN_RIGHT_EYE = 3;
    static final int OPEN_MOUTH = 4;
    static final int TURN_LEFT = 5;
    static final int TURN_RIGHT = 6;
    static final int FACE_UP = 7;
    static final int FACE_DOWN = 8;
    static final int SMILE = 9;
    static final int CLOSE_EYES = 10;
    static final int TIMEOUT = 11;

    private int mType;
    private int mTimeInterval;
    public FaceDetectionType(int type) {
        mType = type;
        mTimeInterval = 0;
    }

    public FaceDetectionType(int type, int time) {
        mType = type;
        mTimeInterval = time;
    }

    public int getTimeInterval() {
        return mTimeInterval;
    }

    public int getType() {
        return mType;
    }

    /**
     * Equality compares only the type code, so (TURN_LEFT, 3) equals (TURN_LEFT, 0). The argument
     * is cast without a type check.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        return mType == ((FaceDetectionType)(obj))
                .mType;
    }
}
