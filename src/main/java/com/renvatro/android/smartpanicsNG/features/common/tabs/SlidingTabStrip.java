/*
 * A LinearLayout that also paints its own decorations. The pager feeds it the page position and
 * scroll offset, and the colour setters choose between a caller's colorizer and the built-in one.
 * Each change calls invalidate. onDraw then paints the indicator under the selected tab, moved and
 * colour-blended toward the next tab by the offset. It paints the bottom border over the full
 * width and a half-height divider at the right edge of every tab but the last.
 */
package com.renvatro.android.smartpanicsNG.features.common.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of tab views inside SlidingTabLayout. It draws a thin bottom border, a divider between
 * tabs and the selected tab's indicator, which slides with the pager's scroll offset.
 */
class SlidingTabStrip extends LinearLayout {

    private final Paint borderPaint = new Paint(), indicatorPaint = new Paint(), dividerPaint = new Paint();
    /**
     * Pixel heights worked out once from dp: on a density-2 screen the border is 4 px and the
     * indicator 6 px.
     */
    private final int borderHeight, indicatorHeight;
    private int selectedPosition;
    /**
     * Fraction 0 to 1 of the way from selectedPosition toward the next tab.
     */
    private float selectionOffset;
    private SlidingTabLayout.TabColorizer customColorizer;
    private final SimpleTabColorizer defaultColorizer = new SimpleTabColorizer();

    SlidingTabStrip(Context context) {
        super(context);
        // Without this a LinearLayout skips onDraw, and none of the strip's lines would be
        // painted.
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        borderHeight = (int) (2 * density);
        indicatorHeight = (int) (3 * density);
        borderPaint.setColor(0x26FFFFFF);
        dividerPaint.setStrokeWidth((int) density);
        defaultColorizer.indicatorColors = new int[]{0xFF33B5E5};
        defaultColorizer.dividerColors = new int[]{0x20FFFFFF};
    }

    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        customColorizer = customTabColorizer;
        invalidate();
    }

    void setSelectedIndicatorColors(int... colors) {
        // Giving explicit colours drops any custom colorizer, so these colours take effect.
        customColorizer = null;
        defaultColorizer.indicatorColors = colors;
        invalidate();
    }

    void setDividerColors(int... colors) {
        customColorizer = null;
        defaultColorizer.dividerColors = colors;
        invalidate();
    }

    void onViewPagerPageChanged(int position, float positionOffset) {
        selectedPosition = position;
        selectionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight(), childCount = getChildCount();
        SlidingTabLayout.TabColorizer colorizer = customColorizer != null ? customColorizer : defaultColorizer;
        // Skips the indicator when there are no tabs or the stored position is past the last one.
        if (childCount > 0 && selectedPosition < childCount) {
            View selected = getChildAt(selectedPosition);
            int left = selected.getLeft(), right = selected.getRight();
            int color = colorizer.getIndicatorColor(selectedPosition);
            // Moves toward the next tab only while scrolling and only when a next tab exists.
            if (selectionOffset > 0f && selectedPosition < childCount - 1) {
                int next = colorizer.getIndicatorColor(selectedPosition + 1);
                // The next tab's colour gets the offset as its weight: at offset 0.25 the
                // indicator is 25% next colour and 75% current.
                if (color != next) color = blend(next, color, selectionOffset);
                View nextTitle = getChildAt(selectedPosition + 1);
                // Linear move between the two tabs: with tab 0 at 0–100, tab 1 at 100–220 and
                // offset 0.25, the indicator runs from 25 to 130.
                left = (int) (selectionOffset * nextTitle.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTitle.getRight() + (1f - selectionOffset) * right);
            }
            indicatorPaint.setColor(color);
            canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
        }
        // Drawn after the indicator, so the border lies over the indicator's lower edge.
        canvas.drawRect(0, height - borderHeight, getWidth(), height, borderPaint);
        // Dividers take the middle half of the height: with a height of 48 they run from 12 to 36.
        int dividerHeight = height / 2, top = (height - dividerHeight) / 2;
        for (int i = 0; i < childCount - 1; i++) {
            View child = getChildAt(i);
            dividerPaint.setColor(colorizer.getDividerColor(i));
            canvas.drawLine(child.getRight(), top, child.getRight(), top + dividerHeight, dividerPaint);
        }
    }

    /**
     * Color.rgb sets alpha to 255, so a blended colour is always opaque.
     */
    private static int blend(int color1, int color2, float ratio) {
        float inverse = 1f - ratio;
        return Color.rgb((int) (Color.red(color1) * ratio + Color.red(color2) * inverse),
                (int) (Color.green(color1) * ratio + Color.green(color2) * inverse),
                (int) (Color.blue(color1) * ratio + Color.blue(color2) * inverse));
    }

    private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
        int[] indicatorColors, dividerColors;

        @Override
        public int getIndicatorColor(int position) {
            // Colours repeat by position: with two colours, tab 5 takes index 1; with none the
            // colour is transparent.
            return indicatorColors == null || indicatorColors.length == 0 ? Color.TRANSPARENT : indicatorColors[position % indicatorColors.length];
        }

        @Override
        public int getDividerColor(int position) {
            return dividerColors == null || dividerColors.length == 0 ? Color.TRANSPARENT : dividerColors[position % dividerColors.length];
        }
    }
}
