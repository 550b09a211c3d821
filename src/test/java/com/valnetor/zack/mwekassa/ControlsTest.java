/*
 * Tests two UI classes in a Robolectric activity with a large 1024dp mdpi screen, where 1024 dp is
 * 1024 px. For ColumnGridLayoutManager, spanCount builds a RecyclerView with a 3-column manager,
 * gives it a 2048 px width, either by laying it out before attaching or only through attachment,
 * and returns the span count. The tests expect 6 columns on the large screen and the given 3 on a
 * normal one. For CustomCheckboxPreference, the last test checks that binding lets the title wrap.
 */
package com.valnetor.zack.mwekassa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Screen 1024 px wide: three columns ask for 1024 / 3 = 341 px each, which a 2048 px list
 * gives with six columns (2048 / 6 = 341).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-large-mdpi")
public class ControlsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private int spanCount(boolean layoutBeforeAttach) {
        assertEquals(1024, ScreenUtils.getScreenWidth(activity));
        RecyclerView rv = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        rv.setLayoutManager(manager);
        if (layoutBeforeAttach) {
            rv.layout(0, 0, 2048, 100);
        }
        activity.setContentView(rv, new ViewGroup.LayoutParams(2048, 100));
        // Idling the main looper runs the pending layout passes before the width and span count
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2048, rv.getWidth());
        return manager.getSpanCount();
    }

    @Test
    public void largeScreenFitsColumnsToScreenWidth() {
        assertEquals(6, spanCount(true));
    }

    @Test
    public void countIsRecomputedAfterFirstLayout() {
        assertEquals(6, spanCount(false));
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-normal-mdpi")
    public void normalScreenKeepsGivenCount() {
        assertEquals(3, spanCount(true));
    }

    @Test
    public void checkboxTitleWraps() {
        CustomCheckboxPreference pref = new CustomCheckboxPreference(activity);
        pref.setTitle("A title long enough to need more than one line on a narrow screen");
        View view = pref.getView(null, new FrameLayout(activity));
        TextView title = view.findViewById(android.R.id.title);
        // The title is held to one line until onBindViewHolder raises the limit.
        assertEquals(1, title.getMaxLines());
        pref.onBindViewHolder(new PreferenceViewHolder(view));
        assertTrue(title.getMaxLines() > 1);
    }
}
