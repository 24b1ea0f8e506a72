package com.ralnonex.tvsdk.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The spinning progress shown while a capture uploads.
 */
public class LoadingProgressBar extends ProgressBar {
    public LoadingProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Forced indeterminate, so layout attributes cannot turn it into a determinate bar.
        setIndeterminate(true);
    }
}
