/*
 * Exercises the event filter screen, where each option is a child of a LinearLayout and a click
 * selects it. The field builds a new activity for each test, because JUnit creates a new test
 * instance for every test method. A complete choice must finish the screen with RESULT_OK and an
 * intent holding the filter name, alert, limit, type and start date. An incomplete choice, or a
 * range with no dates picked, must show a toast and keep the screen open.
 */
package com.renvatro.android.smartpanicsNG.features.taccount.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;

import com.smartpanics.android.MakroAPP2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The event filter screen: one choice per group, returned as the filter the caller applies. */
@RunWith(RobolectricTestRunner.class)
public class FiltroEventosCuentaActivityTest {

    private final FiltroEventosCuentaActivity activity = Robolectric.buildActivity(FiltroEventosCuentaActivity.class).setup().get();

    /**
     * Clicks the child at the given index of one option group.
     */
    private void choose(int layout, int index) {
        ((LinearLayout) activity.findViewById(layout)).getChildAt(index).performClick();
    }

    @Test
    public void chosenTypeAndPeriodAreReturned() {
        // Index 2 and then 1 in the same group: only the last choice may stay selected.
        choose(R.id.layout_type, 2);
        choose(R.id.layout_type, 1);
        choose(R.id.layout_date, 0);
        assertFalse(((LinearLayout) activity.findViewById(R.id.layout_type)).getChildAt(2).isSelected());
        activity.findViewById(R.id.button_filter).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // Type 1 and period 0 give the name "Emergency, Last 20 events", alert 1, limit 20, an
        // empty type and no start date, which is -1.
        assertEquals("Emergency, Last 20 events", result.getStringExtra("FILTER_NAME"));
        assertEquals(1, result.getIntExtra("FILTER_ALERT", 0));
        assertEquals(20, result.getIntExtra("FILTER_LIMIT", 0));
        assertEquals("", result.getStringExtra("FILTER_TYPE"));
        assertEquals(-1L, result.getLongExtra("FILTER_DATE_FROM", 0));
    }

    @Test
    public void incompleteChoiceOrUnpickedRangeReturnsNothing() {
        // Only a type is chosen and no period, so the filter is refused as incomplete.
        choose(R.id.layout_type, 0);
        activity.findViewById(R.id.button_filter).performClick();
        assertEquals(activity.getString(R.string.filter_incomplete_android), ShadowToast.getTextOfLatestToast());

        // Period 3 is a range with no dates picked. It must be refused as invalid, and the screen
        // must stay open.
        choose(R.id.layout_date, 3);
        activity.findViewById(R.id.button_filter).performClick();
        assertEquals(activity.getString(R.string.range_invalid_android), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
