package did.chicapps.harrystyles;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Display values that ColumnGridLayoutManager sizes its columns by.
 */
public class DisplayUtils {

    /**
     * Whether grids adapt their span count to the view's width (the bool resource
     * use_adaptive_columns).
     */
    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    /**
     * The display's narrower side in pixels, its portrait width, which the preferred span count
     * divides into ideal columns.
     */
    public static int getReferenceWidth(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smaller side is the same in both orientations: 1080×1920 and 1920×1080 both give
        // 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
