/*
 * Routes button clicks from the setup pages to SetupActivity. Manual pairing opens the pairing
 * dialog and skip finishes setup. The btn_setup id appears on two pages, so the current pager page
 * decides whether it advances from the welcome page or finishes setup.
 */
package com.velnenor.hostapp.sbh70;

import android.view.View;

import com.velnenor.hostapp.sbh70.view.PairingDialog;

/**
 * A click listener for the setup activity.
 *
 */
final class SetupClickListener implements View.OnClickListener {

    /**
     * Held strongly, unlike the weak references kept by the other setup helpers.
     */
    private final SetupActivity activity;

    /**
     * Creates a new listener.
     * @param act A reference to run actions on.
     */
    SetupClickListener(final SetupActivity act) {
        super();
        activity = act;
    }

    @Override
    public void onClick(final View view) {
        final int id = view.getId();
        if (id == R.id.btn_setup2_manual) {
            PairingDialog.showPairingDialog(activity.getSupportFragmentManager());
        } else if (id == R.id.btn_setup2_skip) {
            activity.finishSetup();
        } else if (id == R.id.btn_setup) {
            // SetupPagerAdapter attaches btn_setup on pages 0 and 2, so the page index tells the
            // two buttons apart. Any other index does nothing.
            final int index = activity.viewPager.getCurrentItem();
            if (index == 0) {
                activity.showPage(1);
            } else if (index == 2) {
                activity.finishSetup();
            }
        }
    }

}
