/*
 * Horizontally scrolling row of tabs, one inflated view per ViewPager page, held in a
 * TabIndicatorView that draws the underline. setViewPager builds the tabs and attaches a
 * PageChangeListener and one shared TabClickListener. Both reach back into the package fields
 * viewPager, tabStrip and pageListener. scrollToTab keeps the chosen tab a fixed offset from the
 * left edge.
 */
package com.velnenor.hostapp.sbh70.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.velnenor.hostapp.sbh70.R;

public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Read by TabClickListener and onAttachedToWindow; null until setViewPager is called.
     */
    ViewPager viewPager;

    final TabIndicatorView tabStrip;

    /**
     * 24 dp in pixels; at density 2 this is 48 px.
     */
    private final int scrollOffset;

    /**
     * Gets every page event after the layout has handled it.
     */
    ViewPager.OnPageChangeListener pageListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setHorizontalScrollBarEnabled(false);
        // Lets the strip fill the width when the tabs are narrower than the view.
        setFillViewport(true);
        this.scrollOffset = (int) (24 * getResources().getDisplayMetrics().density);

        tabStrip = new TabIndicatorView(context);
        addView(tabStrip, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    final void scrollToTab(int position, int fix) {
        final int tabStripChildCount = tabStrip.getChildCount();
        if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(position);
        if (selectedChild != null) {
            int scrollAmountX = selectedChild.getLeft() + fix;

            // The first tab with no extra offset scrolls to 0. For example, a tab at left 300 with
            // fix 50 and offset 48 scrolls to 302.
            if (position > 0 || fix > 0) {
                scrollAmountX -= scrollOffset;
            }

            scrollTo(scrollAmountX, 0);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Scroll to the current tab.
        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener pageListener) {
        this.pageListener = pageListener;
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tab views are removed before the new ones are added, so calling this again does not
        // duplicate tabs.
        tabStrip.removeAllViews();

        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new PageChangeListener(this));

            PagerAdapter adapter = this.viewPager.getAdapter();
            TabClickListener tabClickListener = new TabClickListener(this);

            // The pager must already have an adapter; getAdapter() is not checked for null.
            for (int i = 0; i < adapter.getCount(); i++) {
                View tabView = LayoutInflater.from(getContext())
                        .inflate(R.layout.home_tab_indicator, tabStrip, false);
                TextView titleView = (TextView) tabView.findViewById(android.R.id.title);
                // Falls back to the tab root when the layout has no title child but is itself a
                // TextView.
                if (titleView == null && tabView instanceof TextView) {
                    titleView = (TextView) tabView;
                }

                if (titleView != null) {
                    titleView.setText(adapter.getPageTitle(i));
                }
                tabView.setOnClickListener(tabClickListener);
                tabStrip.addView(tabView);
            }
        }
    }
}
