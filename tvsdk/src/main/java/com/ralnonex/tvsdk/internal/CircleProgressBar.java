/*
 * Draws a white ring that fills clockwise from the top as progress goes from 0 to 100, with the
 * formatted progress centered inside it. setProgress clamps the value and calls invalidate, and
 * onDraw recomputes the ring bounds from the view's current size on each pass. The nested
 * animation takes the current progress as its start and calls setProgress on every frame, so
 * animated values are clamped as well.
 */
package com.ralnonex.tvsdk.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * A ring that fills clockwise with the progress (0 to 100), with the progress as text in its middle
 * unless the formatter is null.
 */
public class CircleProgressBar extends View {
    /**
     * Both the sweep angle and the formatter divide by this value, and setProgress clamps to it.
     */
    private static final int MAX_PROGRESS = 100;

    interface ProgressFormatter {
        CharSequence format(int progress, int max);
    }

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRingRect = new RectF();
    private int mProgress;
    /**
     * Gives the percent of max with integer division, so progress 37 of 100 gives 37*100/100 = 37,
     * shown as "37%".
     */
    private ProgressFormatter mProgressFormatter = new ProgressFormatter() {
        @Override
        public CharSequence format(int progress, int max) {
            return progress * 100 / max + "%";
        }
    };

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(8);
        mRingPaint.setColor(Color.WHITE);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    int getProgress() {
        return mProgress;
    }

    void setProgress(int progress) {
        // Clamps to 0..100, so -5 becomes 0 and 130 becomes 100.
        mProgress = Math.max(0, Math.min(progress, MAX_PROGRESS));
        invalidate();
    }

    void setProgressFormatter(ProgressFormatter formatter) {
        mProgressFormatter = formatter;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centered on the arc path, so insetting by half its width (4 px) keeps the
        // whole stroke inside the view.
        float inset = mRingPaint.getStrokeWidth() / 2;
        mRingRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // Starts at -90 degrees, the top, and sweeps 3.6 degrees per point, so progress 25 sweeps
        // 90 degrees.
        canvas.drawArc(mRingRect, -90, 360f * mProgress / MAX_PROGRESS, false, mRingPaint);
        if (mProgressFormatter != null) {
            canvas.drawText(mProgressFormatter.format(mProgress, MAX_PROGRESS).toString(),
                    getWidth() / 2f, getHeight() / 2f, mTextPaint);
        }
    }

    /**
     * Moves the bar's progress to a new value over the given duration.
     */
    static class CircleProgressBarAnimation extends Animation {
        private final CircleProgressBar mProgressBar;
        private int mFrom;
        private int mTo;

        CircleProgressBarAnimation(CircleProgressBar progressBar, int durationMillis) {
            mProgressBar = progressBar;
            setDuration(durationMillis);
        }

        void setProgress(int progress) {
            mFrom = mProgressBar.getProgress();
            mTo = progress;
            mProgressBar.startAnimation(this);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // interpolatedTime runs from 0 to 1, so going from 20 to 80 at 0.5 gives 20 + 60*0.5 =
            // 50; the cast truncates.
            mProgressBar.setProgress((int) (mFrom + (mTo - mFrom) * interpolatedTime));
        }
    }
}
