/*
 * Runs the tour with two pagers. The user moves the buttons pager, and TourPageListener keeps the
 * titles pager, the background and the next button in step with it. onClick moves the buttons
 * pager forward until LAST_PAGE, then opens the home screen and finishes.
 */
package com.velnenor.hostapp.sbh70;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * The tour of the headset's buttons: five button pages under three titles, on a background whose
 * level follows the titles. The next button reads "done" on the last page and then goes home.
 */
public final class TourActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The buttons adapter's count and the listener's last page both derive from this, so the five
     * pages run from 0 to 4.
     */
    private static final int LAST_PAGE = 4;

    private ViewPager buttonsPager;

    @Override
    protected void onCreate(final Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_tour);
        final ViewPager titlesPager = (ViewPager) findViewById(R.id.tour_titles);
        titlesPager.setAdapter(new TourTitlesAdapter());
        final TourButtonsAdapter adapter = new TourButtonsAdapter();
        adapter.pageCount = LAST_PAGE + 1;
        buttonsPager = (ViewPager) findViewById(R.id.tour_buttons);
        buttonsPager.setAdapter(adapter);
        final Button next = (Button) findViewById(R.id.btn_next);
        next.setOnClickListener(this);
        final TourPageListener listener =
                new TourPageListener(titlesPager, findViewById(R.id.tour_root), next);
        listener.lastPage = LAST_PAGE;
        buttonsPager.addOnPageChangeListener(listener);
        // The first page's title, background level and button text.
        listener.onPageSelected(buttonsPager.getCurrentItem());
    }

    @Override
    public void onClick(final View view) {
        final int page = buttonsPager.getCurrentItem();
        // On pages 0 to 3 the button moves forward one page; on page 4 it leaves for home.
        if (page < LAST_PAGE) {
            buttonsPager.setCurrentItem(page + 1);
        } else {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        }
    }
}
