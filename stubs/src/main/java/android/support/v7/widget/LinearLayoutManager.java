package android.support.v7.widget;

import android.content.Context;

/**
 * Stand-in for the Android Support Library's LinearLayoutManager: the stand-in RecyclerView is vertical.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }
}
