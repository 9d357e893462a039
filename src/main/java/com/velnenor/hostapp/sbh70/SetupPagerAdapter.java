/*
 * Supplies the three setup pages (welcome, pairing and completed) to a ViewPager. Each page is
 * inflated on first use and cached in pageViews until destroyItem clears its slot. All buttons
 * share one SetupClickListener. updatePairingStatus maps a mix of Bluetooth bond, A2DP connection
 * and remote socket states to status text and button enablement on the pairing page, keeping the
 * last shown state in the status view's tag. setPrimaryItem starts the page animation once per
 * page change, and getCount reports the pageCount field, so the pager shows only that many of the
 * three pages.
 */
package com.velnenor.hostapp.sbh70;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybelix.android.util.common.DeviceUtil;
import com.melvanex.android.core.RemoteState;

/**
 * A pager adapter for the setup activity.
 *
 */
final class SetupPagerAdapter extends PagerAdapter {

    /**
     * Starts at 0, so the pager shows no pages until this is raised.
     */
    int pageCount;

    private SetupClickListener clickListener;

    private final LayoutInflater inflater;

    /**
     * Starts at -1 so that the first setPrimaryItem call, on any position, runs the animation.
     */
    private int lastPosition = -1;

    private final View[] pageViews;

    /**
     * Creates a new pager adapter.
     * @param act The reference activity.
     */
    SetupPagerAdapter(final SetupActivity act) {
        // One slot for each page position, 0 to 2.
        pageViews = new View[3];
        clickListener = new SetupClickListener(act);
        inflater = LayoutInflater.from(act);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        final View[] pages = pageViews;
        // A cached view is already in the container, so it is returned without being added again.
        if (pages[position] == null) {
            // Position 1 is the pairing page, position 2 is the completed page, and any other
            // position gets the welcome layout.
            final int layoutId = position == 1 ? R.layout.fragment_setup2_pairing
                    : position == 2 ? R.layout.fragment_setup3_completed
                    : R.layout.fragment_setup1_welcome;
            final View view = inflater.inflate(layoutId, container, false);
            if (position == 0) {
                view.findViewById(R.id.btn_setup).setOnClickListener(clickListener);
            } else if (position == 1) {
                view.findViewById(R.id.btn_setup2_manual).setOnClickListener(clickListener);
                view.findViewById(R.id.btn_setup2_skip).setOnClickListener(clickListener);
            } else if (position == 2) {
                view.findViewById(R.id.btn_setup).setOnClickListener(clickListener);
                final Context ctx = view.getContext();
                final ImageSwitcher imageSwitcher = (ImageSwitcher) view.findViewById(R.id.pairing_anim);
                imageSwitcher.setInAnimation(ctx, R.anim.long_fade_in);
                imageSwitcher.setOutAnimation(ctx, R.anim.long_fade_out);
                // The factory must be set before setPrimaryItem calls setImageResource on this
                // switcher.
                imageSwitcher.setFactory(new ImageViewFactory(ctx));
            }
            // The view is added here and then used as the page key, which isViewFromObject matches
            // by identity.
            container.addView(view);
            pages[position] = view;
        }
        return pages[position];
    }

    /**
     * Updates the pairing status text and the button states on the pairing page.
     * @param status Current pairing status used for this update.
     * @param last   Last pairing status from previous update.
     */
    final void updatePairingStatus(final int status, final int last) {
        int newStatus = status;
        int prevStatus = last;
        boolean clickable = false;
        // Does nothing until the pairing page has been instantiated.
        final View pairingPage = pageViews[1];
        if (pairingPage != null) {
            final TextView statusView = (TextView) pairingPage.findViewById(R.id.txt_setup2_pairing);
            // The tag holds the last status this method wrote, and it replaces the last value
            // passed in by the caller.
            final Integer oldStatus = (Integer) statusView.getTag();
            if (oldStatus != null) {
                prevStatus = oldStatus;
            }
            // Bond states (10 to 12) and profile states (0 to 3) share one int, and the first
            // matching branch wins. A disconnect right after bonding keeps the pairing text. For
            // example, 11 followed by 0 stores 11 again.
            if (newStatus == BluetoothDevice.BOND_BONDING
                    || (prevStatus == BluetoothDevice.BOND_BONDING
                    && newStatus == BluetoothProfile.STATE_DISCONNECTED)) {
                statusView.setText(R.string.setup_status_pairing);
                newStatus = BluetoothDevice.BOND_BONDING;
            } else if (newStatus == BluetoothDevice.BOND_BONDED) {
                clickable = false;
            } else if (newStatus == BluetoothProfile.STATE_CONNECTING) {
                statusView.setText(R.string.setup_status_connecting);
            } else if (newStatus == BluetoothProfile.STATE_CONNECTED) {
                statusView.setText(R.string.setup_status_connected);
            } else if (newStatus == BluetoothProfile.STATE_DISCONNECTING) {
                statusView.setText(R.string.setup_status_disconnecting);
            } else if (newStatus == BluetoothDevice.BOND_NONE
                    && prevStatus == BluetoothDevice.BOND_BONDING) {
                // Bonding that falls back to BOND_NONE is shown as an error, and the buttons are
                // enabled again.
                statusView.setText(R.string.setup_status_error);
                clickable = true;
            } else if (newStatus == BluetoothProfile.STATE_DISCONNECTED
                    && prevStatus == BluetoothProfile.STATE_CONNECTING) {
                statusView.setText(R.string.setup_status_error);
                clickable = true;
            } else if (newStatus == RemoteState.SOCKET_OPENING) {
                statusView.setText(R.string.setup_status_initializing);
            } else if (newStatus == RemoteState.SOCKET_OPENED) {
                statusView.setText(R.string.setup_status_connected);
                clickable = true;
            } else if (RemoteState.isErrorOpening(newStatus)) {
                clickable = true;
                // The refused and timed-out texts cover OPENING_REFUSED and OPENING_TIMED_OUT.
                // Other opening errors use the generic error text.
                statusView.setText(newStatus == RemoteState.OPENING_REFUSED
                        ? R.string.setup_status_error_refused : newStatus == RemoteState.OPENING_TIMED_OUT
                        ? R.string.setup_status_error_timed_out :
                        R.string.setup_status_error);
            } else {
                // For any other state the buttons are enabled. The text is cleared unless a
                // disconnect follows BOND_NONE, in which case the earlier text, such as an error,
                // stays.
                clickable = true;
                if (prevStatus != BluetoothDevice.BOND_NONE
                        || newStatus != BluetoothProfile.STATE_DISCONNECTED) {
                    statusView.setText(null);
                }
            }
            // Stored so the next call can compare against this status.
            statusView.setTag(Integer.valueOf(newStatus));
            pairingPage.findViewById(R.id.btn_setup2_manual).setEnabled(clickable);
            pairingPage.findViewById(R.id.btn_setup2_skip).setEnabled(clickable);
        }
    }

    @Override
    public void setPrimaryItem(final int position, final Object item) {
        // The animation runs only when DeviceUtil.notUserAMonkey is true.
        if (DeviceUtil.notUserAMonkey) {
            if (lastPosition != position && (item instanceof View)) {
                lastPosition = position;
                // The completed page carries an ImageSwitcher. An ImageView with that id is
                // expected to hold an AnimationDrawable.
                final View animView = ((View) item).findViewById(R.id.pairing_anim);
                if (animView instanceof ImageView) {
                    final Drawable drawable = ((ImageView) animView).getDrawable();
                    ((AnimationDrawable) drawable).start();
                } else if (animView instanceof ImageSwitcher) {
                    final ImageSwitcher imageSwitcher = (ImageSwitcher) animView;
                    imageSwitcher.setImageResource(R.drawable.icon_pairing_done);
                    // After 1500 ms, ResetImageRunnable switches to the outlined icon, using the
                    // switcher's fade animations.
                    imageSwitcher.postDelayed(new ResetImageRunnable(imageSwitcher), 1500L);
                }
            }
        }
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object item) {
        if (item instanceof View) {
            // Clearing the slot makes instantiateItem inflate a fresh view the next time this
            // position is needed.
            pageViews[position] = null;
            container.removeView((View) item);
        }
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        // Pages are keyed by the view itself, so identity is enough here.
        return view == object;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

}
