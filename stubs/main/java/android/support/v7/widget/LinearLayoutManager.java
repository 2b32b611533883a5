// Stand-in for the support library's LinearLayoutManager: the vertical list that RecyclerView lays out anyway.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }
}
