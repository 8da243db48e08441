/*
 * Builds a three-page ViewPager with a minimal PagerAdapter that titles pages "Page n" and creates
 * plain views, attaches a SlidingTabLayout to it and checks the tabs. The layout's first child is
 * the strip, holding one TextView per page in page order.
 */
package com.renvatro.android.smartpanicsNG.features.common.tabs;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The tab strip follows its pager: one titled tab per page, a tap selects the page. */
@RunWith(RobolectricTestRunner.class)
public class SlidingTabLayoutTest {

    @Test
    public void tabsFollowThePager() {
        Context context = RuntimeEnvironment.getApplication();
        ViewPager pager = new ViewPager(context);
        // instantiateItem adds the page view to the container and returns it as the key, so
        // isViewFromObject matches by identity and destroyItem removes that same view.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return "Page " + position;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View page = new View(context);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }
        });
        SlidingTabLayout tabs = new SlidingTabLayout(context, null);
        tabs.setViewPager(pager);
        // The strip is child 0 of the layout; its tabs follow page order, so tab 1 reads "Page 1".
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        assertEquals(3, strip.getChildCount());
        assertEquals("Page 1", ((TextView) strip.getChildAt(1)).getText().toString());

        // Tapping the third tab must move the pager to page 2; the selected tab's text becomes
        // opaque white and an unselected one 0xBBFFFFFF, white at alpha 0xBB.
        strip.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(Color.WHITE, ((TextView) strip.getChildAt(2)).getCurrentTextColor());
        assertEquals(0xBBFFFFFF, ((TextView) strip.getChildAt(0)).getCurrentTextColor());
    }
}
