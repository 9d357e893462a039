/*
 * Shows a two-tab pager for one headset address. The address comes from the launching intent or,
 * failing that, from the bonded devices. HomePagerAdapter builds each page as a new fragment that
 * gets the address in its arguments, and it adds or removes that fragment at once through the
 * fragment manager. While the activity is resumed, a HostReceiver is registered with CoreManager,
 * and it is removed again on pause.
 */
package com.velnenor.hostapp.sbh70;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.melvanex.android.core.CoreManager;
import com.velnenor.hostapp.sbh70.view.SlidingTabLayout;
import com.velnenor.smartconnect.accessorybatterymonitor.DeviceModels;

import java.util.Set;

/**
 * The home screen: a status tab and a settings tab for one headset, the one BatteryNotification
 * names in the "DeviceId" extra.
 */
public final class HomeActivity extends AppCompatActivity {

    /** Registered while resumed, so the link's states reach BatteryNotification.SHARED_STATE. */
    private final HostReceiver receiver = new HostReceiver();

    /**
     * Null when neither the extra nor a connected supported headset gives one, and the fragments
     * then get a null address.
     */
    private CharSequence address;

    @Override
    protected void onCreate(final Bundle state) {
        // The pager builds its pages anew, so no fragment is restored.
        super.onCreate(null);
        address = getIntent().getCharSequenceExtra("DeviceId");
        final CoreManager manager = CoreManager.getInstance(this);
        final BluetoothAdapter adapter = CoreManager.getAdapter();
        // The bonded devices may be null, as when Bluetooth is off.
        final Set<BluetoothDevice> bonded = adapter == null ? null : adapter.getBondedDevices();
        // The loop does not stop at a match, so with several connected supported headsets the last
        // one in the set wins.
        if (address == null && bonded != null) {
            // Without the extra, a connected supported headset, if any.
            for (final BluetoothDevice device : bonded) {
                if (DeviceModels.isSbh70OrRoss(device.getName())
                        && manager.isConnected(device.getAddress())) {
                    address = device.getAddress();
                }
            }
        }
        setContentView(R.layout.activity_home);
        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new HomePagerAdapter());
        ((SlidingTabLayout) findViewById(R.id.tabs)).setViewPager(pager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CoreManager.getInstance(this).addStateUpdateReceiver(receiver);
    }

    @Override
    protected void onPause() {
        CoreManager.getInstance(this).removeStateUpdateReceiver(receiver);
        // Removed before super.onPause, in the reverse order of onResume.
        super.onPause();
    }

    /** Page 0 is the status fragment and page 1 the settings fragment, both for the address. */
    private final class HomePagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // Any position other than 0 gives the settings fragment; getCount keeps positions at 0
            // and 1.
            final Fragment page = position == 0
                    ? new HomeStatusFragment() : new HeadsetSettingsFragment();
            final Bundle args = new Bundle();
            args.putCharSequence("address", address);
            page.setArguments(args);
            // Committed at once, so the fragment is created before it is shown.
            getFragmentManager().beginTransaction().add(container.getId(), page).commitNow();
            return page;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            // commitNow takes the fragment and its view out of the container before the pager
            // forgets the page.
            getFragmentManager().beginTransaction().remove((Fragment) object).commitNow();
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            // The pager matches a page to its view through the fragment's own view, which the
            // immediate commit in instantiateItem has already created.
            return ((Fragment) object).getView() == view;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public void setPrimaryItem(final int position, final Object object) {
            // The settings fragment registers for its headset's values when shown.
            ((Fragment) object).setUserVisibleHint(true);
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            // Position 0 takes the status title and every other position the settings title, the
            // same split instantiateItem uses.
            return getString(position == 0 ? R.string.home_tab_status : R.string.home_tab_settings);
        }
    }
}
