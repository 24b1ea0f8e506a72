package android.support.constraint;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the Android Support Library's constraint Group: an empty view that shows or hides the
 * sibling views named by its constraint_referenced_ids attribute (stubs/src/main/res).
 */
public class Group extends View {
    private String[] referencedIds = new String[0];

    public Group(Context context, AttributeSet attrs) {
        super(context, attrs);
        int attr = context.getResources().getIdentifier("constraint_referenced_ids", "attr", context.getPackageName());
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{attr});
        String ids = a.getString(0);
        a.recycle();
        if (ids != null) {
            referencedIds = ids.split(",");
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (!(getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) getParent();
        // Referenced views change only when this is called, so an XML visibility never reaches
        // them; the library's Group applies its visibility during layout.
        for (String name : referencedIds) {
            View view = parent.findViewById(getResources().getIdentifier(name.trim(), "id", getContext().getPackageName()));
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }
}
