package com.torbelio.taso;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid layout manager that, on suitable displays, raises its span count
 * so that the column width stays close to the screen width divided by
 * the span count it started with.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The span count it was given, used as the base when recalculating it
     */
    protected int columns;
    /**
     * Reference to the RecyclerView this LayoutManager is attached to
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);

    /**
     * columns is not assigned here; it is filled only through setSpanCount.
     */
    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }

    @Override public void setSpanCount(int count) {
        super.setSpanCount(count);

        columns = count;
    }

    @Override public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerView = new WeakReference<RecyclerView>(view);
        // super.setSpanCount leaves columns alone, so each attach recalculates from the same base.
        super.setSpanCount(calculateSpanCount(columns));// recalculate the needed columns
    }

    @Override public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerView = new WeakReference<RecyclerView>(null);
    }

    protected final int calculateSpanCount(int columns) {
        RecyclerView rv = recyclerView.get();

        if (rv == null) return columns;
        if (rv.getWidth() == 0) {
              // not laid out yet, try again once the width is known
              rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(rv));
              return columns;
        }

        Context context = rv.getContext();
        if (DisplayUtils.isTablet(context)) {
            // Example: screen 1200 and 3 columns give a target of 400. A view 1600 wide gives 533
            // for 3, 400 for 4 and 320 for 5, so 4 is chosen.
            int targetWidth = DisplayUtils.getScreenWidth(context) / columns;

            int spanCount = columns,
                delta = Integer.MAX_VALUE,
                previousDelta = Integer.MAX_VALUE,
                newDelta = 0,
                deltaDirection = 0;
            // Tries span counts from columns to columns + 8 and stops at the first one whose width
            // moves further from the target than the previous one.
            for (int i = 0; i < 9; i++) {
                int renderWidthI = rv.getWidth() / (columns + i);
                newDelta = Math.abs(renderWidthI - targetWidth);
                if (newDelta < delta) {
                    deltaDirection = i;
                    spanCount = columns + deltaDirection;
                    delta = newDelta;
                } else if (newDelta > previousDelta) {
                    return spanCount;
                }
                previousDelta = newDelta;
            }

            return spanCount;
        } else {
            return columns;
        }
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            RecyclerView rv = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removed first so the listener fires only once; the method was renamed in Jelly
                // Bean.
                rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Uses the outer columns as they are when layout happens, not when the listener was
            // added, and leaves them as they are.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(columns));
        }
    }
}
