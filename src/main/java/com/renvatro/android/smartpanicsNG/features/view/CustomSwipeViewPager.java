/*
 * A page-change listener added in the constructor checks each selected page against enabledTabs.
 * An enabled page becomes lastEnabled. A disabled one is passed over by walking in the direction
 * of travel, and setCurrentItem then moves to the page found.
 */
package com.renvatro.android.smartpanicsNG.features.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import java.util.List;

/** The home pager: a swipe or a call never settles on a disabled tab; it goes on to the next enabled one. */
public class CustomSwipeViewPager extends ViewPager {

    private List<Boolean> enabledTabs;
    private int lastEnabled = 0;

    public CustomSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (isTabEnabled(position)) {
                    lastEnabled = position;
                    return;
                }
                // Example: tabs [on, off, on], at 0 and swiped to 1: step is +1 and target moves
                // to 2. If the walk runs off either end of the list, the pager goes back to
                // lastEnabled.
                int step = position > lastEnabled ? 1 : -1;
                int target = position;
                while (target >= 0 && target < enabledTabs.size() && !isTabEnabled(target)) target += step;
                setCurrentItem(target >= 0 && target < enabledTabs.size() ? target : lastEnabled);
            }
        });
    }

    public void setListTabsEnabled(List<Boolean> enabledTabs) {
        this.enabledTabs = enabledTabs;
    }

    private boolean isTabEnabled(int position) {
        // With no list set, or for an index outside the list, a tab counts as enabled, so the walk
        // above runs only when enabledTabs is set.
        return enabledTabs == null || position < 0 || position >= enabledTabs.size() || enabledTabs.get(position);
    }
}
