/*
 * Checks how ColumnGridLayoutManager sets its span count from the width of its RecyclerView, on a
 * device fixed at 1920×1200 dp landscape and mdpi, so dp equal pixels. attachUnmeasured sets a
 * view 2000 px wide as the content and shows that the count stays at the minimum of 3 until the
 * main looper runs layout. The tests then read the count after layout, after the same view is
 * attached again, and with the adaptive_columns preference off.
 */
package com.mitetro.onahetharua;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Landscape, so the grid must aim at the shorter side: 1200 px. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1200dp-land-mdpi")
public class ColumnGridLayoutManagerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private ColumnGridLayoutManager attachUnmeasured() {
        final RecyclerView view = new RecyclerView(activity);
        final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        // This only queues layout, so the view's width is still 0.
        activity.setContentView(view, new FrameLayout.LayoutParams(2000, 500));
        // Attached but not laid out yet: the width is 0
        assertEquals(3, manager.getSpanCount());
        // Idling the main looper runs layout, which gives the view its 2000 px width.
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    public void unmeasuredViewGetsTheMinimumThenRecomputesAfterLayoutAndWhenAttachedAgain() {
        // grid width 1200, min 3, a view 2000 wide: the example in computeSpanCount
        final ColumnGridLayoutManager manager = attachUnmeasured();
        // Once the view is measured at 2000 px wide, the count rises from 3 to 5.
        assertEquals(5, manager.getSpanCount());

        // Reattaching the same view after replacing the content checks that the count is computed
        // again on attach and stays at 5.
        final RecyclerView view = manager.recyclerViewRef.get();
        activity.setContentView(new FrameLayout(activity));
        activity.setContentView(view, new FrameLayout.LayoutParams(2000, 500));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    public void adaptiveColumnsOffGivesTheMinimum() {
        // commit writes synchronously, so the preference is off before the view is attached.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("adaptive_columns", false).commit();
        assertEquals(3, attachUnmeasured().getSpanCount());
    }
}
