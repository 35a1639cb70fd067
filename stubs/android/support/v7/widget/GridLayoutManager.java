/*
 * Stand-in for the support library's GridLayoutManager, which no registry serves: it keeps the
 * span count only. The constructor sets it through setSpanCount, as the real one does.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        // No check here; the library throws for counts below one.
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return this.spanCount;
    }
}
