/*
 * Robolectric tests of how ColumnGridLayoutManager adjusts its span count when its RecyclerView is
 * attached. Under the sw600dp qualifier, a 1000-wide view turns the requested 3 into 5. A view
 * with no width keeps 3 until a later layout and a global-layout dispatch. Without the qualifier,
 * the given count stays.
 */
package com.alderix.mus2b.devapp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * The view is laid out before it gets the manager and before addView attaches it to the
     * resumed activity's window, so the stub RecyclerView's attach callback reaches a manager that
     * can already read the width.
     */
    private RecyclerView attach(int width) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView view = new RecyclerView(activity);
        view.layout(0, 0, width, 100);
        view.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(view);
        return view;
    }

    private static int spanCount(RecyclerView view) {
        return ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void attachPicksTheSpanCountClosestToTheTargetColumnWidth() {
        // A 600 target over 3 spans is 200 a column; 1000 / 5 is the closest.
        assertEquals(5, spanCount(attach(1000)));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aViewWithNoWidthDefersToItsFirstLayout() {
        RecyclerView view = attach(0);
        assertEquals(3, spanCount(view));
        view.layout(0, 0, 1000, 100);
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(5, spanCount(view));
    }

    @Test
    public void withoutAdjustmentOrAViewTheCountIsKept() {
        assertEquals(3, spanCount(attach(1000)));
        ColumnGridLayoutManager detached =
                new ColumnGridLayoutManager(Robolectric.setupActivity(Activity.class), 3);
        assertEquals(4, detached.computeSpanCount(4));
    }
}
