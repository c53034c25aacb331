package com.jalmeza.bts.mapofthesoul7;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /** The span count of a three-column grid that fills an activity's window, once laid out. */
    private static int laidOutSpanCount() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView recyclerView = new RecyclerView(activity);
        final ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, recyclerView.getWidth());
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
    public void portraitKeepsTheGivenColumns() {
        assertEquals(3, laidOutSpanCount());
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void landscapeTakesTheColumnsNearestThePortraitWidth() {
        assertEquals(5, laidOutSpanCount());
    }
}
