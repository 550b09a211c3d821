/*
 * Stand-in for the Android support library's GridLayoutManager, which no registry here serves.
 * Only the members this app calls: it keeps the span count; its constructor sets it through
 * setSpanCount.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {

    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public int getSpanCount() {
        return spanCount;
    }

    public void setSpanCount(int spanCount) {
        // Accepts values below 1; the library throws.
        this.spanCount = spanCount;
    }
}
