/*
 * Draws the content description as white 12 sp text centered over the button's normal image;
 * without a description, only the image is drawn.
 */
package com.ralnonex.tvsdk.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

/**
 * An image button that writes its content description in its middle, over its image, so that it shows
 * what it does.
 */
public class LabeledImageButton extends ImageButton {
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LabeledImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // 12 sp is converted to pixels through the display metrics, so the label follows the
        // user's font scale.
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getContentDescription() != null) {
            // The baseline at (height - ascent - descent) / 2 centers the text vertically because
            // ascent is negative: height 100, ascent -12 and descent 3 give 54.5.
            canvas.drawText(getContentDescription().toString(), getWidth() / 2f,
                    (getHeight() - mTextPaint.ascent() - mTextPaint.descent()) / 2f, mTextPaint);
        }
    }
}
