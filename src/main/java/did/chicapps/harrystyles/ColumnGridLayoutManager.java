package did.chicapps.harrystyles;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that adapts the span count to the RecyclerView's measured width after it is
 * attached to the window.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * Holds its own copy of the last span count because setSpanCount also writes it here; the
     * constructor sets it to the preferred span count.
     */
    protected int spanCount;
    /**
     * The span count given to the constructor; every computation starts from it.
     */
    protected final int preferredSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.spanCount = spanCount;
        this.preferredSpanCount = spanCount;
    }

    /**
     * Calculates the span count to make the column width as close as possible to the
     * reference width from DisplayUtils divided by preferredSpanCount. If this value cannot
     * be calculated (for instance because the view hasn't been layouted yet), then the
     * preferredSpanCount parameter is used.
     *
     * @param preferredSpanCount span count to use when the actual span count cannot be calculated
     * @return span count to use
     */
    protected final int computeSpanCount(int preferredSpanCount) {

        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return preferredSpanCount;
        }

        int width = recyclerView.getWidth();
        // A width of 0 means no layout pass has happened yet; the listener computes the count
        // again after the first layout.
        if (width == 0) {
            // this method is called in onAttachedToWindow, when the width isn't yet known
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return preferredSpanCount;
        }

        Context context = recyclerView.getContext();

        if(DisplayUtils.useAdaptiveColumns(context)) {
            // Ideal column width.
            int idealColumnWidth = DisplayUtils.getReferenceWidth(context) / preferredSpanCount;

            // Iteratively compare column widths for span counts from preferredSpanCount up to
            //  preferredSpanCount + 8.
            final int MAX_EXTRA_COLS = 9;

            int minDiff = Integer.MAX_VALUE;
            int prevDiff = Integer.MAX_VALUE;
            int bestSpanCount = preferredSpanCount;

            for(int numExtraCols = 0; numExtraCols < MAX_EXTRA_COLS; numExtraCols++) {
                int currentSpanCount = preferredSpanCount + numExtraCols;
                // Example: width 1080, ideal 300: spans 3→360 (diff 60), 4→270 (30), 5→216 (84,
                // growing) gives 4.
                int currentColumnWidth = width / currentSpanCount;
                int diff = Math.abs(currentColumnWidth - idealColumnWidth);
                if(diff < minDiff) {
                    minDiff = diff;
                    bestSpanCount = currentSpanCount;
                } else if(diff > prevDiff) {
                    // Stop once the difference starts growing again.
                    break;
                }
                prevDiff = diff;
            }

            return bestSpanCount;
        } else {
            return preferredSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // This passes the preferred span count from the constructor, not the last one computed.
        setSpanCount(computeSpanCount(preferredSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener was added in API 16; older versions only have the
            // deprecated removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener is removed first so that this runs once; setSpanCount requests
                // another layout, and without the removal it would run again.
                recyclerView.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(preferredSpanCount));
        }
    }
}
