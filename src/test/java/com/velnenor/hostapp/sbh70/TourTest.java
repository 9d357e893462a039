/*
 * Drives the tour screen under Robolectric. It builds TourActivity and steps its pager with the
 * next button. For each of the five pages it checks the body text, the running top animation, the
 * title pager, the root background level and the button label. It then checks that one more click
 * finishes the tour and starts HomeActivity.
 */
package com.velnenor.hostapp.sbh70;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TourTest {

    /** The tour pages through its five button pages with their titles, then goes home. */
    @Test
    public void tourShowsTheButtonPagesUnderTheirTitlesThenGoesHome() {
        // The instance is not kept; its constructor only has to run before the activity is built.
        new AndroidHost();
        Application app = RuntimeEnvironment.getApplication();
        TourActivity tour = Robolectric.buildActivity(TourActivity.class,
                new Intent(app, TourActivity.class)).setup().get();
        ViewPager buttons = tour.findViewById(R.id.tour_buttons);
        ViewPager titles = tour.findViewById(R.id.tour_titles);
        TextView next = tour.findViewById(R.id.btn_next);
        int[] bodies = {R.string.tour1_body1, R.string.tour1_body2, R.string.tour2_body1,
                R.string.tour2_body2, R.string.tour4_body1};
        int[] animations = {R.drawable.anim_mfb_press, R.drawable.anim_mfb_long_press,
                R.drawable.anim_mfb_press, R.drawable.anim_media_skip, R.drawable.anim_mfb_long_press};
        int[] heads = {R.string.tour1_title, R.string.tour2_title, R.string.tour4_title};
        // Page 0 is checked as it appears at start, so the button is clicked only before pages 1
        // to 4.
        for (int page = 0; page < 5; page++) {
            if (page > 0) {
                next.performClick();
            }
            TextView shown = (TextView) buttons.getChildAt(0);
            assertEquals(tour.getString(bodies[page]), shown.getText().toString());
            // Index 1 of getCompoundDrawables is the top drawable. It must be an
            // AnimationDrawable, built from the page's resource and already running.
            AnimationDrawable animation = (AnimationDrawable) shown.getCompoundDrawables()[1];
            assertEquals(animations[page], shadowOf(animation).getCreatedFromResId());
            assertTrue(animation.isRunning());
            // Titles change every two pages. For example, page / 2 maps pages 0 and 1 to the first
            // title, 2 and 3 to the second, and 4 to the third. The same index is the expected
            // background level.
            assertEquals(tour.getString(heads[page / 2]),
                    ((TextView) titles.getChildAt(0)).getText().toString());
            assertEquals(page / 2, tour.findViewById(R.id.tour_root).getBackground().getLevel());
            // Only the last page, index 4, labels the button as done.
            assertEquals(tour.getString(page == 4 ? R.string.action_done : R.string.action_next),
                    next.getText().toString());
        }
        // A sixth click, on the done page, must finish the activity and start HomeActivity.
        next.performClick();
        assertTrue(tour.isFinishing());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
