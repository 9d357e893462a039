/*
 * Follows page changes in the tour's body pager and keeps three other views in step: the title
 * pager's current item, the level of the root view's LevelListDrawable background, and the next
 * button's label. All three are held through WeakReferences, and each update is skipped once its
 * view has been collected. lastPage is set by the caller and marks the page whose button reads
 * done.
 */
package com.velnenor.hostapp.sbh70;

import android.graphics.drawable.LevelListDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import java.lang.ref.WeakReference;

final class TourPageListener extends ViewPager.SimpleOnPageChangeListener {

    int lastPage;

    final WeakReference pagerRef;
    final WeakReference backgroundRef;
    final WeakReference buttonRef;

    TourPageListener(ViewPager pager, View rootView, Button buttonNext) {
        pagerRef = new WeakReference<ViewPager>(pager);
        backgroundRef = new WeakReference<View>(rootView);
        buttonRef = new WeakReference<Button>(buttonNext);
    }

    /** Keeps the title pager and background level in step with the selected page. */
    @Override
    public void onPageSelected(int position) {
        final ViewPager pager = (ViewPager) pagerRef.get();
        final View root = (View) backgroundRef.get();
        if (pager != null && root != null) {
            final LevelListDrawable background = (LevelListDrawable) root.getBackground();
            // Maps body pages to one index shared by the background level and the title page: 0–1
            // give 0, 2–3 give 1, and 4 or more give 2. Example: position 3 fails >3 and passes
            // >1, so both become 1.
            if (position > 3) {
                background.setLevel(2);
                pager.setCurrentItem(2);
            } else if (position > 1) {
                background.setLevel(1);
                pager.setCurrentItem(1);
            } else {
                background.setLevel(0);
                pager.setCurrentItem(0);
            }
        }

        final Button button = (Button) buttonRef.get();
        if (button != null) {
            // Every other page, including ones past lastPage, shows action_next.
            button.setText(position == lastPage ? R.string.action_done : R.string.action_next);
        }
    }
}
