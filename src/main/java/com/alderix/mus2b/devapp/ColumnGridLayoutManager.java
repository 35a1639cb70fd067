/*
 * A GridLayoutManager that, once its RecyclerView is attached and has a width, raises the span
 * count so that each column comes close to a target width taken from DisplayUtils. Attaching
 * stores the view in a weak reference and recomputes from the current span count. If the view has
 * no width yet, a one-shot global layout listener repeats the computation after layout.
 * setSpanCount is overridden to remember the last count, which is where each search starts.
 */
package com.alderix.mus2b.devapp;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirrors the last value passed to setSpanCount; each recompute searches upward from it.
     */
    protected int spanCount;
    /**
     * Weak so that the manager does not keep a detached view alive; it is cleared on detach, after
     * which computeSpanCount returns its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }



    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerView = new WeakReference<>(view);
        setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerView = new WeakReference<>(null);
    }




    protected final int computeSpanCount(int startingSpanCount) {
        final RecyclerView view = this.recyclerView.get();

        if (view == null) {
            return startingSpanCount;
        }

        // Before layout the width is 0, so the search is left to LayoutListener and the current
        // count is kept for now.
        if (view.getWidth() == 0) {
            final ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new LayoutListener(view));
            return startingSpanCount;
        }

        final Context context = view.getContext();

        if (DisplayUtils.shouldAdjustColumns(context)) {
            final int viewWidth = view.getWidth();
            // startingSpanCount must be positive, since it is a divisor here. Example: a target
            // grid width of 600 with a start of 3 gives a target column width of 200.
            final int targetColumnWidth = DisplayUtils.getTargetGridWidth(context) / startingSpanCount;

            // Minimize the difference between target width and actual width,
            // but limit that search to a few steps away from our starting point
            int closestToTargetDifference = Integer.MAX_VALUE;
            int closestToTargetSpanCount = startingSpanCount;

            int overLastTimeDifference = Integer.MAX_VALUE;

            // Continuing the example with viewWidth 1000: 3 columns are 333 wide (133 off), 4 are
            // 250 (50 off), 5 are 200 (0 off) and 6 are 166 (34 off, worse than the last), so the
            // loop stops and returns 5. At most nine counts are tried, and the result is never
            // below the start.
            for (int spanCount = startingSpanCount; spanCount < startingSpanCount + 9; spanCount++) {
                int actualColumnWidth = viewWidth / spanCount;
                int thisTimeDifference = Math.abs(actualColumnWidth - targetColumnWidth);

                if (thisTimeDifference < closestToTargetDifference) {
                    closestToTargetDifference = thisTimeDifference;
                    closestToTargetSpanCount = spanCount;
                } else if (thisTimeDifference > overLastTimeDifference) {
                    // When we start going away from the target, it's time to quit
                    break;
                }
                overLastTimeDifference = thisTimeDifference;
            }

            return closestToTargetSpanCount;
        } else {
            return startingSpanCount;
        }
    }




    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView view) {
            this.recyclerView = view;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            final RecyclerView view = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removed first so that the listener fires only once; below Jelly Bean only the
                // older method name exists.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager gridLayoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            // Uses the outer manager's current spanCount and its weak reference, so if the view
            // was detached in the meantime the count stays the same.
            gridLayoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
