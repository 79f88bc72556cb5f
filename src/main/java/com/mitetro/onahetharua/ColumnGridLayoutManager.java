package com.mitetro.onahetharua;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid whose span count adapts to the width of the attached RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak reference, so a detached RecyclerView is not kept alive. It is empty whenever no view
     * is attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Last value passed to setSpanCount.
     */
    protected int spanCount;
    /**
     * The span count given at construction, used as the minimum when recomputing.
     */
    private final int minSpanCount;
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        minSpanCount = spanCount;
    }

    /**
     * Returns minColumnSpan when no view is attached, the width is still 0, or adaptive columns
     * are off. minColumnSpan must be above 0. Example: grid width 1200 and min 3 aim at 400 px
     * columns. A view 2000 wide then gives differences of 266, 100, 0 and 67 for spans 3 to 6. The
     * loop stops at 6 and returns 5.
     */
    protected final int computeSpanCount(int minColumnSpan) {
        // Check if the RecyclerView is still alive.
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return minColumnSpan;
        }

        if (recyclerView.getWidth() != 0) {
            //The layout pass has already been completed, calculate
            //the correct span count
            Context context = recyclerView.getContext();
            if (DisplayUtils.useAdaptiveColumns(context)) {
                int recyclerViewWidth = recyclerView.getWidth();
                int aimedColumnWidth = DisplayUtils.getGridWidth(context) / minColumnSpan;

                int closestSpanCount = minColumnSpan;
                int closestWidthDifference = Integer.MAX_VALUE;
                int prevWidthDifference = Integer.MAX_VALUE;

                // Tries at most nine counts, from minColumnSpan to minColumnSpan + 8.
                for (int i = 0; i < 9; i++) {
                    int currentSpanCount = minColumnSpan + i;
                    int currentWidthDifference = Math.abs(recyclerViewWidth / currentSpanCount - aimedColumnWidth);
                    if (currentWidthDifference < closestWidthDifference) {
                        closestWidthDifference = currentWidthDifference;
                        closestSpanCount = currentSpanCount;
                    } else if (currentWidthDifference > prevWidthDifference) {
                        // Due to the nature of successive integer division, we
                        // reached the optimal solution already.
                        break;
                    }

                    prevWidthDifference = currentWidthDifference;
                }
                return closestSpanCount;
            } else {
                return minColumnSpan;
            }
        } else {
            //The layout pass has not been finished, place a listener
            //inside of the RecyclerView, and return the min column
            //span as this number is not important in this layout pass.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GridLayoutListener(recyclerView));
            return minColumnSpan;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        //Keep a reference to the attached RecyclerView
        recyclerViewRef = new WeakReference<>(view);
        //Set the new correct span count based on the RecyclerViews width
        this.setSpanCount(this.computeSpanCount(this.minSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        //Remove the reference to the RecyclerView, as this is no longer
        //the LayoutManager of the RecyclerView
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Because the correct span count of the GridLayoutManager depends on the width of the RecyclerView at hand, it might
     * be needed to calculate the correct spanCount outside of an onMeasure pass. In these cases, it is not needed
     * to return the correct span count. However, after measuring the layout, it is needed to update the span count
     * to be able to correctly position its children. This class ensures that it is only called once the layout pass
     * has been finished and it sets the spanCount one time correctly.
     * */
    protected final class GridLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GridLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            //Remove listener around this layout, do this in a backwards compatible way
            RecyclerView view = this.recyclerView;
            // removeOnGlobalLayoutListener exists only from API 16. Older versions use the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Assumes the view still uses a GridLayoutManager. computeSpanCount reads the outer
            // manager's reference, so a detach in between leaves the count unchanged.
            GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(minSpanCount));
        }
    }
  }
