/*
 * A GridLayoutManager that, on tablets, recomputes its column count from the RecyclerView's width.
 * While attached it holds a weak reference to the view. When the width is not yet known it
 * registers a one-shot global layout listener that recomputes once layout has happened. Every
 * recompute starts from the span count given to the constructor.
 */
package com.wellevex.djhaninglagudayak;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Weak so the manager never keeps a detached view alive; empty while detached.
     */
    protected WeakReference<RecyclerView> recyclerView;
    protected int spanCount;
    /** The span count given to the constructor: every recompute starts from it. */
    private final int defaultSpanCount;

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener (RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            View view = this.recyclerView;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                // removeOnGlobalLayoutListener exists only from API 16, so older releases use the
                // deprecated name.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                // Removing itself first makes the listener run once per registration.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Recompute the span count now that the width is known.
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(defaultSpanCount));
        }


    }

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
        defaultSpanCount = spanCount;

        recyclerView = new WeakReference<RecyclerView>(null);
    }

    protected final int computeSpanCount(int defaultNumberSpan)
    {
        RecyclerView rv = recyclerView.get();
        // While detached, the reference is empty and the default is returned unchanged.
        if(rv == null)
        {
            //we failed, so we return the default
            return defaultNumberSpan;
        }

        if (rv.getWidth() == 0)
        {
            // Wait for a layout pass to get a valid width.
            rv.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ColumnLayoutListener (rv));
            return defaultNumberSpan;
        }

        Context context = rv.getContext();
        // On non-tablets the default span count is always used.
        if(ThemeUtils.isTablet(context)) {

            int recyclerWidthPx = rv.getWidth();
            int targetColumnWidthPx = ThemeUtils.getScreenWidth(context) / defaultNumberSpan;
            int spanCount = defaultNumberSpan;
            int minDeltaWidth = Integer.MAX_VALUE;
            int lastDelta = Integer.MAX_VALUE;
            // Tries the default span count plus 0 through 8 and keeps the one whose column width
            // is closest to the screen width divided by the default. The loop stops as soon as the
            // difference grows. For example, with screen width 1200, default 2 (target 600) and
            // view width 1000: n=2 gives 500, difference 100; n=3 gives 333, difference 267,
            // larger, so it stops and returns 2.
            for(int i = 0; i < 9; i++) {
                int newSpanCount = defaultNumberSpan + i;
                // We want to find the smallest delta of columns
                int deltaSize = Math.abs((recyclerWidthPx / newSpanCount) - targetColumnWidthPx);
                if (deltaSize < minDeltaWidth) {
                    minDeltaWidth = deltaSize;
                    spanCount = newSpanCount;
                } else if (deltaSize > lastDelta) {
                    break;
                }
                lastDelta = deltaSize;
            }

            return spanCount;
        } else {
            return defaultNumberSpan;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);

        recyclerView = new WeakReference<>(view);
        // The base is the default span count, so a recompute on reattach finds the same result.
        setSpanCount(computeSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        // Clearing the reference makes any pending recompute fall back to the default.
        recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        // Keeps a copy of the value last applied to the base class.
        this.spanCount = spanCount;

    }
}
