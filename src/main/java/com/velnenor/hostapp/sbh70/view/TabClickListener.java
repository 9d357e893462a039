/*
 * Moves the pager to the page whose index matches the clicked tab's position in the strip; a view
 * not in the strip changes nothing.
 */
package com.velnenor.hostapp.sbh70.view;

import android.view.View;

final class TabClickListener implements View.OnClickListener {
    final SlidingTabLayout layout;

    TabClickListener(SlidingTabLayout view) {
        layout = view;
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < layout.tabStrip.getChildCount(); i++) {
            if (v == layout.tabStrip.getChildAt(i)) {
                layout.viewPager.setCurrentItem(i);
                break;
            }
        }
    }
}
