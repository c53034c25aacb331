/*
 * Checks that ColumnGridLayoutManager keeps the requested three columns on a portrait screen and
 * ends at five on a landscape one. It also checks that the count is unchanged after the grid is
 * detached and attached again. Both tests build the grid through one helper and compare its two
 * readings. The mdpi qualifiers make dp equal pixels, so the grid is 1080 or 1920 pixels wide.
 */
package com.jalmeza.bts.mapofthesoul7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * The span count of a three-column grid that fills an activity's window, once laid out, and
     * again after it is detached and attached again.
     */
    private static int[] laidOutSpanCounts() {
        // setup() takes the activity through create, start and resume, so it has a window to lay
        // out in.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView recyclerView = new RecyclerView(activity);
        final ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        // Layout is posted to the main looper, so the span count is only settled after idling it.
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms the grid is as wide as the display, since the expected counts depend on that
        // width.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, recyclerView.getWidth());
        final int spanCount = layoutManager.getSpanCount();
        // Swapping in a plain view detaches the grid; setting it back reattaches it and lays it
        // out again.
        activity.setContentView(new View(activity));
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        return new int[]{spanCount, layoutManager.getSpanCount()};
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
    public void portraitKeepsTheGivenColumns() {
        assertArrayEquals(new int[]{3, 3}, laidOutSpanCounts());
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void landscapeTakesTheColumnsNearestThePortraitWidth() {
        // The five columns match 1920 pixels divided by the portrait column width of 1080 / 3 =
        // 360, giving 5.33, rounded down.
        assertArrayEquals(new int[]{5, 5}, laidOutSpanCounts());
    }
}
