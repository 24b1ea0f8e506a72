/*
 * Shows the card frame as a drawable behind an image view that fills this frame layout. It
 * switches this view between a 3:2 and a 2:3 shape by rewriting its ratio constraint in the
 * enclosing ConstraintLayout.
 */
package com.ralnonex.tvsdk;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The card frame: an image view filling this view, which its ConstraintLayout sizes to the card's ratio.
 */
public class MaskView extends FrameLayout {

    public enum ViewMode {
        LANDSCAPE,
        PORTRAIT
    }

    private final ImageView imageView;

    public MaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setBackgroundResource(R.drawable.bg_card_frame);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ImageView getImageView() {
        return imageView;
    }

    /**
     * Clones the root's current constraints, replaces only this view's ratio and applies them
     * back, so this view needs an id and must be a direct child of rootView.
     */
    public void updateConstraint(ViewMode mode, ConstraintLayout rootView) {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootView);
        constraintSet.setDimensionRatio(getId(), mode == ViewMode.LANDSCAPE ? "3:2" : "2:3");
        constraintSet.applyTo(rootView);
    }
}
