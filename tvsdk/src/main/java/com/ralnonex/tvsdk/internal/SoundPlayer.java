/*
 * Plays one raw sound at a time. doPlay releases any player still held before creating the next,
 * and does nothing when the player was built disabled.
 */
package com.ralnonex.tvsdk.internal;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays the guidance sounds (raw resources) one at a time, when enabled.
 */
class SoundPlayer {
    private final Context mContext;
    private final boolean isEnabled;
    private MediaPlayer mPlayer;

    SoundPlayer(Context context, boolean enabled) {
        mContext = context;
        isEnabled = enabled;
    }

    void doPlay(int rawId) {
        if (!isEnabled) {
            return;
        }
        close();
        // MediaPlayer.create returns null when the resource can't be prepared; in that case
        // nothing plays and mPlayer stays null.
        mPlayer = MediaPlayer.create(mContext, rawId);
        if (mPlayer != null) {
            mPlayer.start();
        }
    }

    void close() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
