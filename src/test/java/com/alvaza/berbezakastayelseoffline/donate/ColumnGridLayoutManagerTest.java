/*
 * Checks that ColumnGridLayoutManager keeps the span count it was given until its RecyclerView has
 * a width, and then fits the count to that width. In a landscape window, 1800 px gives five
 * columns, while in portrait the count stays at three. A shared helper puts a RecyclerView into a
 * new activity and can run the main looper so the layout pass happens.
 */
package com.alvaza.berbezakastayelseoffline.donate;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class ColumnGridLayoutManagerTest {
    /** A recycler 1800 px wide in an activity's window; laid out when layOut is true. */
    private static RecyclerView recycler(RecyclerView.LayoutManager manager, boolean layOut) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        // Setting the manager before setContentView lets a test look at it before any layout, and
        // idling the main looper runs the pending layout pass that gives the view its width.
        if (manager != null) recycler.setLayoutManager(manager);
        activity.setContentView(recycler, new ViewGroup.LayoutParams(1800, ViewGroup.LayoutParams.MATCH_PARENT));
        if (layOut) shadowOf(Looper.getMainLooper()).idle();
        return recycler;
    }

    @Test
    public void landscapeFitsColumnsToTheWidth() {
        RecyclerView recycler = recycler(null, true);
        assertEquals(1800, recycler.getWidth());
        // The manager is made after the recycler already has its width, so the count is fitted as
        // soon as it is attached, with no further looper run.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(recycler.getContext(), 3);
        recycler.setLayoutManager(manager);
        assertEquals(5, manager.getSpanCount());
        // attached again, as when a fragment is shown again: the count starts from the default
        ViewGroup parent = (ViewGroup) recycler.getParent();
        parent.removeView(recycler);
        parent.addView(recycler);
        assertEquals(5, manager.getSpanCount());

        // Qualifiers changed mid-test apply to activities built afterwards, so a new recycler is
        // made for the portrait case.
        RuntimeEnvironment.setQualifiers("w1080dp-h1920dp-port-mdpi");
        recycler = recycler(null, true);
        manager = new ColumnGridLayoutManager(recycler.getContext(), 3);
        recycler.setLayoutManager(manager);
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void countWaitsForTheFirstLayout() {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 3);
        RecyclerView recycler = recycler(manager, false);
        // Before the looper runs there is no layout and no width, so the count is still the three
        // passed in.
        assertEquals(3, manager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1800, recycler.getWidth());
        assertEquals(5, manager.getSpanCount());
    }
}
