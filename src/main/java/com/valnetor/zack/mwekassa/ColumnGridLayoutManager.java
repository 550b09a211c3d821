/*
 * Picks a grid column count for a RecyclerView so that, on large screens, each column keeps about
 * the width it would have if the whole screen were split into the requested count. The count is
 * worked out when the view is attached. If the view has no width yet, a one-shot layout listener
 * repeats the work after layout. The view is held weakly and dropped on detach, and the
 * setSpanCount override keeps the spanCount field equal to the count actually applied.
 */
package com.valnetor.zack.mwekassa;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Last count passed to setSpanCount; the next computation starts its search from this value.
     */
    protected int spanCount;

    /**
     * Holds null while detached, which makes computeSpanCount return its argument unchanged.
     */
    protected WeakReference<RecyclerView> viewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself before recomputing, so it runs once per registration;
            // below API 16 only the older method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * Returns the column count, from the given one up to eight more, whose column width
     * comes closest to the screen width divided by the given count. If the view has not
     * been laid out yet, the count is computed again after layout.
     */
    protected final int computeSpanCount(int columnCount) {
        RecyclerView recyclerView = viewRef.get();
        if (recyclerView == null) return columnCount;

        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return columnCount;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            int iListWidth = recyclerView.getWidth();
            // Target width per column; columnCount must be above zero, because it is a divisor
            // here and in the loop.
            int desiredColumnWidth = ScreenUtils.getScreenWidth(context) / columnCount;
            int bestColumnCount = columnCount;
            int bestDifference = Integer.MAX_VALUE;
            int prevDifference = Integer.MAX_VALUE;

            // Tries columnCount up to columnCount+8 and stops once the gap starts growing.
            // Example: screen 1080, list 2000, columnCount 2 give a target of 540; widths 1000,
            // 666, 500 and 400 give gaps 460, 126, 40 and 140, so the search stops at 5 columns
            // and returns 4.
            for (int i = 0; i < 9; i++) {
                int nColumnCount = columnCount + i;
                int nColumnWidth = iListWidth / nColumnCount;

                int difference = Math.abs(nColumnWidth - desiredColumnWidth);
                if (difference < bestDifference) {
                    bestDifference = difference;
                    bestColumnCount = nColumnCount;
                } else if (difference > prevDifference) {
                    return bestColumnCount;
                }
                prevDifference = difference;
            }
            return bestColumnCount;
        } else {
            return columnCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.viewRef = new WeakReference<>(view);
        // Starts from the last applied count, not the one given to the constructor.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.viewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
