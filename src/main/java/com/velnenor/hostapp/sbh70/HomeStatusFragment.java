/*
 * Shows the headset's connection, battery and idle status on one screen, handing the inflated view
 * to a StatusViewHolder that does all the drawing. The holder listens to
 * BatteryNotification.SHARED_STATE only between onResume and onPause, and each add and remove is
 * done while holding that object's lock. On resume the holder is also fed the current socket state
 * once, so the view is filled without waiting for the next event.
 */
package com.velnenor.hostapp.sbh70;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvanex.android.core.RemoteState;
import com.melvanex.android.gaia.GaiaClient;
import com.velnenor.hostapp.sbh70.view.BatteryNotification;

public final class HomeStatusFragment extends Fragment {

    private static final String TAG = HomeStatusFragment.class.getSimpleName();

    private StatusViewHolder statusViews;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        final View view = inflater.inflate(R.layout.home_status, container, false);
        statusViews = new StatusViewHolder(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared after onPause has already removed the holder as a listener, so the fragment no
        // longer keeps the holder or its TextViews once the view is gone.
        statusViews = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        synchronized (BatteryNotification.SHARED_STATE) {
            BatteryNotification.SHARED_STATE.removeListener(statusViews);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        synchronized (BatteryNotification.SHARED_STATE) {
            BatteryNotification.SHARED_STATE.addListener(statusViews);
        }
        // Shows the link's current state and SHARED_STATE's values at once.
        final GaiaClient client = GaiaClient.getInstance(getArguments().getCharSequence("address"));
        // A missing client counts as closed. Example: with no opened client this sends
        // SOCKET_CLOSED, which shows the disconnected text with the icon dimmed to 127.
        statusViews.onEvent(client != null && client.isOpened() ? RemoteState.SOCKET_OPENED : RemoteState.SOCKET_CLOSED);
    }
}
