package com.jalvizo.trydate;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The tab bar above the main pager. Its only child is a SlidingTabStrip holding one tab view per
 * page; the strip draws the indicator under the selected tab and follows the pager while it
 * scrolls. Tab titles are the adapter's getPageTitle, set as CharSequence so icon spans show.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private final SlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private int tabViewLayoutId, tabViewTextViewId;
    private boolean distributeEvenly;
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // The strip fills the bar's width, so evenly distributed tabs share all of it.
        setFillViewport(true);
        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Each tab is inflated from layoutResId. A textViewId of 0 means the inflated view itself is the
     * title TextView.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    public void setViewPager(ViewPager pager) {
        tabStrip.removeAllViews();
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(new PageListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) return;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView titleView;
            if (tabViewLayoutId != 0) {
                tabView = inflater.inflate(tabViewLayoutId, tabStrip, false);
                View found = tabViewTextViewId != 0 ? tabView.findViewById(tabViewTextViewId) : null;
                titleView = found instanceof TextView ? (TextView) found
                        : (tabView instanceof TextView ? (TextView) tabView : null);
            } else {
                titleView = new TextView(getContext());
                titleView.setGravity(Gravity.CENTER);
                int pad = (int) (16 * getResources().getDisplayMetrics().density);
                titleView.setPadding(pad, pad, pad, pad);
                tabView = titleView;
            }
            if (titleView != null) titleView.setText(adapter.getPageTitle(i));

            LinearLayout.LayoutParams lp = distributeEvenly
                    ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A jump, so onPageSelected comes while the pager is idle and moves the indicator.
                    viewPager.setCurrentItem(position, false);
                }
            });
            tabView.setSelected(i == viewPager.getCurrentItem());
            tabStrip.addView(tabView, lp);
        }
        tabStrip.onViewPagerPageChanged(viewPager.getCurrentItem(), 0f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) scrollToTab(viewPager.getCurrentItem(), 0);
    }

    private void scrollToTab(int tabIndex, float positionOffset) {
        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild == null) return;
        int targetScrollX = selectedChild.getLeft() + (int) (positionOffset * selectedChild.getWidth());
        // Keeps the selected tab a little in from the left edge once the bar has scrolled.
        if (tabIndex > 0 || positionOffset > 0) targetScrollX -= selectedChild.getWidth() / 2;
        scrollTo(targetScrollX, 0);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (position < 0 || position >= tabStrip.getChildCount()) return;
            tabStrip.onViewPagerPageChanged(position, positionOffset);
            scrollToTab(position, positionOffset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // A jump without a drag (tab click, setCurrentItem) moves the indicator at once.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(i == position);
            }
        }
    }
}
