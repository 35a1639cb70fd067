/*
 * Stand-in for the support library's RecyclerView, which no registry serves: a plain ViewGroup
 * that holds a layout manager and tells it when the view is attached to and detached from its
 * window. It lays out and recycles nothing.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {
    private final Recycler recycler = new Recycler();
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutManager(LayoutManager layout) {
        if (this.layoutManager != null && isAttachedToWindow()) {
            this.layoutManager.onDetachedFromWindow(this, this.recycler);
        }
        this.layoutManager = layout;
        if (layout != null && isAttachedToWindow()) {
            layout.onAttachedToWindow(this);
        }
    }

    public LayoutManager getLayoutManager() {
        return this.layoutManager;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.layoutManager != null) {
            this.layoutManager.onAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.layoutManager != null) {
            this.layoutManager.onDetachedFromWindow(this, this.recycler);
        }
    }

    /**
     * Places no children, unlike the library's, whose layout manager lays them out.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    public final class Recycler {
    }

    public abstract static class LayoutManager {
        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }
    }
}
