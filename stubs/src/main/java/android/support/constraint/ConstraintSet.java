package android.support.constraint;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Android Support Library's ConstraintSet: holds the dimension ratios of a
 * {@link ConstraintLayout}'s children ("3:2", or "W, 3:2": width to height).
 */
public class ConstraintSet {
    private final Map<Integer, Float> ratios = new HashMap<>();

    public void clone(ConstraintLayout layout) {
        ratios.clear();
        ratios.putAll(layout.ratios);
    }

    public void setDimensionRatio(int viewId, String ratio) {
        String[] parts = ratio.substring(ratio.indexOf(',') + 1).trim().split(":");
        ratios.put(viewId, Float.parseFloat(parts[0]) / Float.parseFloat(parts[1]));
    }

    public void applyTo(ConstraintLayout layout) {
        layout.ratios.clear();
        layout.ratios.putAll(ratios);
        layout.requestLayout();
    }
}
