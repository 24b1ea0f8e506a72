package android.support.constraint;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Android Support Library's ConstraintLayout: a FrameLayout (children placed by their
 * layout_gravity) that sizes each child given a dimension ratio by a {@link ConstraintSet} to the
 * largest size of that ratio that fits inside it.
 */
public class ConstraintLayout extends FrameLayout {
    final Map<Integer, Float> ratios = new HashMap<>();

    public ConstraintLayout(Context context) {
        super(context);
    }

    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Float ratio = ratios.get(child.getId());
            if (ratio == null) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int width = getMeasuredWidth() - lp.leftMargin - lp.rightMargin;
            int height = getMeasuredHeight() - lp.topMargin - lp.bottomMargin;
            if (width / ratio > height) {
                width = (int) (height * ratio);
            } else {
                height = (int) (width / ratio);
            }
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }
}
