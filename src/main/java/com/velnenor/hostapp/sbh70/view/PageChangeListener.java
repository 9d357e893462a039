/*
 * Passes ViewPager events to SlidingTabLayout: it moves the indicator and scrolls the tab row,
 * then forwards each event to the layout's optional pageListener. It keeps the last scroll state
 * so a selection moves the tabs directly only when the pager is idle.
 */
package com.velnenor.hostapp.sbh70.view;

import android.support.v4.view.ViewPager;
import android.view.View;

final class PageChangeListener implements ViewPager.OnPageChangeListener {
    final SlidingTabLayout layout;

    private int scrollState;

    PageChangeListener(SlidingTabLayout view) {
        layout = view;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        final int tabStripChildCount = layout.tabStrip.getChildCount();
        // Positions outside the tab range are ignored and not forwarded either.
        if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
            return;
        }
        layout.tabStrip.setScrollPosition(position, positionOffset);
        View selectedTitle = layout.tabStrip.getChildAt(position);
        // For example, an offset of 0.5 on a 200 px tab gives 100 px, so the row scrolls halfway
        // toward the next tab.
        int extraOffset = (selectedTitle != null)
                ? (int) (positionOffset * selectedTitle.getWidth())
                : 0;
        layout.scrollToTab(position, extraOffset);

        if (layout.pageListener != null) {
            layout.pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Only follow the selection directly while the pager is idle.
        if (scrollState == 0) {
            layout.tabStrip.setScrollPosition(position, 0f);
            layout.scrollToTab(position, 0);
        }
        if (layout.pageListener != null) {
            layout.pageListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // 0 is ViewPager's idle state, which onPageSelected checks.
        scrollState = state;

        if (layout.pageListener != null) {
            layout.pageListener.onPageScrollStateChanged(state);
        }
    }
}
