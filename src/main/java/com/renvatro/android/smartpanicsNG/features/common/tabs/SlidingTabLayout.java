package com.renvatro.android.smartpanicsNG.features.common.tabs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.smartpanics.android.MakroAPP2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

/**
 * To be used with ViewPager to provide a tab indicator component which give constant feedback as to
 * the user's scroll progress.
 * <p>
 * To use the component, simply add it to your view hierarchy. Then in your
 * activity or fragment call
 * {@link #setViewPager(ViewPager)} providing it the ViewPager this layout is being used for.
 * <p>
 * The colors can be customized in two ways. The first and simplest is to provide an array of colors
 * via {@link #setSelectedIndicatorColors(int[])} and {@link #setDividerColors(int[])}. The
 * alternative is via the {@link TabColorizer} interface which provides you complete control over
 * which color is used for any individual position.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Allows complete control over the colors drawn in the tab layout. Set with
     * {@link #setCustomTabColorizer(TabColorizer)}.
     */
    public interface TabColorizer {

        /**
         * @return return the color of the divider drawn to the right of {@code position}.
         */
        int getDividerColor(int position);

        /**
         * @return return the color of the indicator used when {@code position} is selected.
         */
        int getIndicatorColor(int position);

    }

    private final SlidingTabStrip tabStrip;

    // Custom tab layout and the id of its text view; 0 means the default tab view is used.
    private int tabViewLayoutId;
    private int tabViewTextViewId;

    private boolean fixedTabs = false;
    private int titleOffset;

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);
        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        // Converts 24dp to pixels (density 2.0 gives 48 px). Scrolling keeps the selected tab this
        // far from the left edge, so part of the previous tab stays visible.
        titleOffset = (int) (24 * getResources().getDisplayMetrics().density);

        // Create the SlidingTabStrip
        tabStrip = new SlidingTabStrip(context);
        // The strip is the only child. Together with setFillViewport(true), MATCH_PARENT stretches
        // it to at least the viewport width, which lets fixed tabs share that width.
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Before a pager is set there are no tabs, so there is nothing to align. Once attached,
        // the strip scrolls straight to the pager's current page instead of staying at scroll 0.
        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    /**
     * Set the custom {@link TabColorizer} to be used.
     *
     * If you only require simple custmisation then you can use
     * {@link #setSelectedIndicatorColors(int[])} and {@link #setDividerColors(int[])} to achieve
     * similar effects.
     */
    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.setCustomTabColorizer(tabColorizer);
    }

    /**
     * Sets the colors to be used for the dividers drawn between the tabs. The colors are used in
     * an incremental fashion, so providing 3 colors here would mean that the first tab would use
     * colors[0], the second tab would use colors[1], the third tab would use colors[2], and the
     * 4th (and any tabs after) would use colors[0].
     *
     * @param colors to be used for the dividers. Passing {@code null} will set no colors.
     */
    public void setDividerColors(int... colors) {
        tabStrip.setDividerColors(colors);
    }

    /**
     * Set whether the tabs views should be fixed width or not.
     */
    public void setFixed(boolean fixedTabs) {
        this.fixedTabs = fixedTabs;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    /**
     * Sets the colors to be used for indicating the selected tab. The colors are treated in an
     * incremental fashion, Therefore, a call of {@code setSelectedIndicatorColors(0xf00, 0x0f0)}
     * will cause tabs 0 and 2 to have a red indicator, and tabs 1 and 3 to have a green one.
     */
    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    public void setViewPager(ViewPager viewPager) {
        // Clears old tabs first so that calling this again does not duplicate them. Passing null
        // leaves an empty strip.
        this.tabStrip.removeAllViews();

        this.viewPager = viewPager;
        if (viewPager != null) {
            // This replaces any listener already on the pager. Callers should use
            // setOnPageChangeListener on this class, which forwards every event.
            viewPager.setOnPageChangeListener(new InternalPageChangeListener());
            populateTabStrip();
        }
    }

    /**
     * Create a default view to be used for tabs. This is called if no custom tab layout is set.
     */
    @SuppressLint("NewApi")
    protected TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setBackgroundDrawable(RenvaTroApplication.getInstance().getResources().getDrawable(R.drawable.translucid_tab_background));
        textView.setAllCaps(true);

        // 16dp of padding on all sides; at density 3.0 this is 48 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextColor(Color.WHITE);

        return textView;
    }

    private void populateTabStrip() {
        // The pager must already have an adapter. One tab is built per page, titled by
        // getPageTitle.
        final PagerAdapter adapter = viewPager.getAdapter();
        final TabClickListener tabClickListener = new TabClickListener();

        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView textView;

            // Inflate the custom tab layout when one is set.
            if (tabViewLayoutId != 0) {
                // Not attached to the root so the strip's layout params are applied; the view is
                // added to the strip later, after setup.
                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                textView = tabView.findViewById(tabViewTextViewId);
            } else {
                tabView = null;
                textView = null;
            }

            if (tabView == null) {
                tabView = createDefaultTabView(getContext());
            }

            // If the custom layout gives no text view by id but its root is a TextView, that root
            // holds the title.
            if (textView == null && TextView.class.isInstance(tabView)) {
                textView = (TextView) tabView;
            }

            // Width 0 with weight 1 splits the strip width equally among all tabs. A text view
            // must have been found by this point, here and below.
            if (fixedTabs) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                tabView.setLayoutParams(lp);
                textView.setGravity(Gravity.CENTER);
            }

            textView.setText(adapter.getPageTitle(i));
            tabView.setOnClickListener(tabClickListener);

            tabStrip.addView(tabView);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        // Guards calls made before tabs exist and pager positions past the last tab.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // positionOffset here is in pixels, not the pager's 0..1 fraction.
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            // The first tab at rest scrolls to 0. Any other target is pulled back by titleOffset,
            // e.g. tab left 300 with offset 48 gives scrollX 252.
            if (tabIndex > 0 || positionOffset > 0) {
                targetScrollX -= titleOffset;
            }

            // Visually align the Tab indicator with the current scrolling.
            scrollTo(targetScrollX,0);
        }

        viewPager.getAdapter();
        // Highlight the title of the selected tab.
        for (int i = 0; i < tabStripChildCount; i++) {
            // Every tab view is cast to TextView here, so the tab roots must be TextViews.
            TextView tabTitle = (TextView) tabStrip.getChildAt(i);
            if (tabTitle != null) {
                // The selected title is opaque white. The others are white with alpha 0xBB, which
                // dims them.
                tabTitle.setTextColor(i == tabIndex ? Color.WHITE : 0xBBFFFFFF);
            }
        }
    }

    private class InternalPageChangeListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = tabStrip.getChildCount();
            // Ignores positions without a tab, e.g. when the adapter count differs from the number
            // of tabs built.
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }

            tabStrip.onViewPagerPageChanged(position, positionOffset);

            View selectedTitle = tabStrip.getChildAt(position);
            // Turns the fraction into pixels across the current tab: 0.5 of a 200 px tab gives 100
            // px.
            int extraOffset = (selectedTitle != null)
                    ? (int) (positionOffset * selectedTitle.getWidth())
                    : 0;
            scrollToTab(position, extraOffset);

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Stored so onPageSelected can tell a finger-driven scroll from a programmatic jump.
            scrollState = state;

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While scrolling, onPageScrolled already moves the indicator and strip. Only an idle
            // selection needs a direct jump, otherwise the indicator would snap mid-drag.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }

            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

    }

    private class TabClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // The tab index is found by view identity. A click from a view not in the strip does
            // nothing.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    viewPager.setCurrentItem(i);
                    return;
                }
            }
        }

    }

}
