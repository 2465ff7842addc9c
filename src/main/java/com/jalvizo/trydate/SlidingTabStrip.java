/*
 * SlidingTabLayout sets the state through onViewPagerPageChanged: the selected tab index and how
 * far the pager has moved toward the next tab. onDraw turns that into an indicator rectangle along
 * the bottom edge, then draws a full-width border line over it.
 */
package com.jalvizo.trydate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of tab views inside SlidingTabLayout. Draws a thin bottom border and, under the selected
 * tab, an indicator that slides toward the next tab while the pager is being dragged.
 */
public class SlidingTabStrip extends LinearLayout {
    private final Paint borderPaint = new Paint();
    private final Paint indicatorPaint = new Paint();
    private final int borderThickness, indicatorThickness;
    private int[] indicatorColors = {0xFF33B5E5};
    /**
     * Package-private, and replaced on every pager scroll or jump.
     */
    int selectedPosition;
    private float selectionOffset;

    SlidingTabStrip(Context context) {
        super(context);
        // LinearLayout skips onDraw by default. Without this the indicator and border would never
        // paint.
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        borderThickness = (int) (1 * density);
        indicatorThickness = (int) (3 * density);
        borderPaint.setColor(0x26000000);
    }

    void setSelectedIndicatorColors(int... colors) {
        if (colors != null && colors.length > 0) indicatorColors = colors;
        invalidate();
    }

    void onViewPagerPageChanged(int position, float positionOffset) {
        selectedPosition = position;
        selectionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        int childCount = getChildCount();
        // Guards against an index left over from a pager with more pages than the strip has tabs.
        if (childCount > 0 && selectedPosition < childCount) {
            View selected = getChildAt(selectedPosition);
            int left = selected.getLeft(), right = selected.getRight();
            // Colours cycle by tab index. With two colours, tab 3 uses colors[1].
            int color = indicatorColors[selectedPosition % indicatorColors.length];
            if (selectionOffset > 0f && selectedPosition < childCount - 1) {
                View next = getChildAt(selectedPosition + 1);
                // Linear blend toward the next tab. With offset 0.25, a current left of 0 and a
                // next left of 200, left becomes 50.
                left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
            }
            indicatorPaint.setColor(color);
            canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
        }
        // Drawn last, so the border's bottom pixels sit on top of the indicator.
        canvas.drawRect(0, height - borderThickness, getWidth(), height, borderPaint);
    }
}
