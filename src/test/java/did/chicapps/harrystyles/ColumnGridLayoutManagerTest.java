package did.chicapps.harrystyles;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private Activity activity;
    private RecyclerView recyclerView;
    private ColumnGridLayoutManager layoutManager;

    /** Lays out a grid with 2 preferred columns as an activity's content; returns {width, span count}. */
    private int[] layOut() {
        // setup() takes the activity through create, resume and visible, so the content view set
        // below is attached to a window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        recyclerView = new RecyclerView(activity);
        layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        // Runs the work queued on the main looper by the attach, so the width and span count are
        // read once it has run.
        ShadowLooper.idleMainLooper();
        return new int[] {recyclerView.getWidth(), layoutManager.getSpanCount()};
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-port")
    public void portraitWidthKeepsThePreferredSpanCount() {
        final int[] result = layOut();
        // 320 px for a 320dp qualifier: pixels equal dp at this test's density.
        assertEquals(320, result[0]);
        assertEquals(2, result[1]);
    }

    @Test
    @Config(qualifiers = "w470dp-h320dp-land")
    public void widerLandscapeViewGetsMoreColumns() {
        // ideal column 320 / 2 = 160: 2 columns of 235 differ by 75, 3 of 156 by 4, 4 of 117 by 43
        final int[] result = layOut();
        assertEquals(470, result[0]);
        assertEquals(3, result[1]);

        // attached again, the count is still worked out from the 2 preferred columns
        activity.setContentView(new View(activity));
        activity.setContentView(recyclerView);
        ShadowLooper.idleMainLooper();
        assertEquals(3, layoutManager.getSpanCount());
    }
}
