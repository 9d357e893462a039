/*
 * Shows the headset settings screen from a preference XML resource and links three of its
 * preferences (call vibration, range alert and ringtone) to one PrefStateCallback, which fills
 * them from the device status. onCreate builds the callback with weak references to those
 * preferences. onResume registers it with the shared battery-notification state and onPause
 * removes it. setUserVisibleHint passes it the device address and state from the fragment
 * arguments. A click on vibrate or range alert opens a reset-required dialog: confirming applies
 * the change through ApplyEffectListener and cancelling reverts it. A ringtone click installs a
 * change listener that opens the same dialog once a different value is picked.
 */
package com.velnenor.hostapp.sbh70;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.melvanex.android.core.RemoteState;
import com.sybelix.android.util.common.DeviceUtil;
import com.velnenor.hostapp.sbh70.view.BatteryNotification;
import com.velnenor.hostapp.sbh70.view.LedPatternPref;
import com.velnenor.hostapp.sbh70.view.RingtonePref;
import com.velnenor.hostapp.sbh70.view.ResetRequiredDialog;

import java.lang.ref.WeakReference;

/**
 * The fragment hosting the headset settings preferences.
 *
 */
public final class HeadsetSettingsFragment extends PreferenceFragment {

    /**
     * The three preference keys are compared with Preference.getKey() here and with the stored key
     * in ApplyEffectListener, which uses them to choose what to write to the device.
     */
    static final CharSequence vibrateKey = "pref_call_vibrate";

    static final CharSequence rangeAlertKey = "pref_range_alert";

    static final CharSequence ringtoneKey = "pref_headset_ringtone";

    private static final CharSequence soundFxKey = "pref_sound_fx";

    /**
     * Tried second in onResume, with the MAIN action, when the audio-effect control panel action
     * cannot be resolved for effectActivity.
     */
    private static final ComponentName accessoryEffectActivity = ComponentName.unflattenFromString(
            "com.sonyericsson.soundenhancement/.AudioEffectMenuForAccessoryActivity");

    /**
     * Tried first in onResume, together with the DISPLAY_AUDIO_EFFECT_CONTROL_PANEL action.
     */
    private static final ComponentName effectActivity = ComponentName.unflattenFromString(
            "com.sonyericsson.soundenhancement/.AudioEffectMenuActivity");

    /**
     * onCreate disables this preference, and onResume then either enables it or removes it from
     * the screen.
     */
    private Preference soundFxPref;

    /**
     * Created once in onCreate and shared by every ApplyEffectListener and RingtoneChangeListener
     * built in onPreferenceTreeClick, so all of them see the same deviceAddress and reset state.
     */
    private PrefStateCallback callback;

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        addPreferencesFromResource(R.xml.home_preferences);
        soundFxPref = findPreference(soundFxKey);
        soundFxPref.setEnabled(false);
        final RingtonePref ringtonePref = (RingtonePref) findPreference(ringtoneKey);
        final LedPatternPref vibratePref = (LedPatternPref) findPreference(vibrateKey);
        final LedPatternPref rangeAlertPref = (LedPatternPref) findPreference(rangeAlertKey);
        // The callback holds the application context and only weak references to the preferences,
        // so it does not keep this screen alive.
        final PrefStateCallback cb = new PrefStateCallback(getActivity());
        cb.ringtonePref = new WeakReference<RingtonePref>(ringtonePref);
        cb.rangeAlertPref = new WeakReference<LedPatternPref>(rangeAlertPref);
        cb.vibratePref = new WeakReference<LedPatternPref>(vibratePref);
        callback = cb;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        final Resources res = container.getResources();
        // Converts 8 dp to pixels. For example, a density of 2.0 gives 16 px of padding above and
        // below the list.
        final int vertPadding = Math.round(8 * res.getDisplayMetrics().density);
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            final View list = view.findViewById(android.R.id.list);
            list.setPadding(0, vertPadding, 0, vertPadding);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The callback leaves the device's client with this page, as on a disconnect.
        callback.onEvent(RemoteState.SOCKET_CLOSING);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removal is made under the same SHARED_STATE lock that onResume takes when adding the
        // callback.
        synchronized (BatteryNotification.SHARED_STATE) {
            BatteryNotification.SHARED_STATE.removeListener(callback);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen,
                                         final Preference preference) {
        final String key = preference.getKey();
        if (soundFxKey.equals(key)) {
            try {
                // If launching the activity throws, for example because no activity matches the
                // intent, the exception's class, message and cause are shown in a long toast
                // instead of crashing.
                startActivityForResult(preference.getIntent(), 1);
            } catch (final Exception e) {
                final String info = String.format("%s %s | %s",
                        e.getClass().getSimpleName(), e.getMessage(), e.getCause());
                Toast.makeText(getActivity().getApplicationContext(), info, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        } else {
            // The reset dialogs need a support FragmentManager. If the host is not a
            // FragmentActivity, the click is consumed and nothing else happens.
            FragmentManager manager = null;
            final Activity activity = getActivity();
            if (activity instanceof FragmentActivity) {
                manager = ((FragmentActivity) activity).getSupportFragmentManager();
            }
            if (manager != null) {
                final Bundle extras = getArguments();
                // The address is read again from the arguments on each click, so the listeners
                // created below target the current device.
                callback.deviceAddress = extras.getCharSequence("address");
                if (preference instanceof LedPatternPref
                        && (vibrateKey.equals(key) || rangeAlertKey.equals(key))) {
                    final LedPatternPref pref = (LedPatternPref) preference;
                    final ApplyEffectListener applyCb = new ApplyEffectListener(key, callback);
                    // The checked state captured here is the value ApplyEffectListener writes when
                    // the dialog is confirmed. RevertPrefListener flips it back when the dialog is
                    // cancelled.
                    applyCb.enabled = pref.isChecked();
                    applyCb.pattern = pref.pattern;
                    final RevertPrefListener revertCb = new RevertPrefListener(pref);
                    // One RevertPrefListener handles both the negative button and cancellation of
                    // the dialog.
                    ResetRequiredDialog.showResetDialog(manager, applyCb, revertCb, revertCb);
                } else if (preference instanceof RingtonePref
                        && (ringtoneKey.equals(key))) {
                    final RingtonePref pref = (RingtonePref) preference;
                    // Passes the device address to the preference's own dialog listener as well.
                    pref.dialogListener.deviceAddress = callback.deviceAddress;
                    final ApplyEffectListener applyCb = new ApplyEffectListener(key, callback);
                    // The current value is kept as the original. If the user picks that same value
                    // again, no dialog is shown. The listener acts on the first string change
                    // only, then drops its references.
                    pref.setOnPreferenceChangeListener(
                            new RingtoneChangeListener(manager, applyCb, pref.getValue()));
                }
            }
        }
        // Returns true for every preference, including ones not handled above, which marks each
        // click as handled.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        final PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null) {
            final Activity activity = getActivity();
            // The effect preference counts as available only if the package is installed and one
            // of the two action and component pairs resolves to an activity.
            boolean hasEffect =
                    DeviceUtil.isPackageInstalled(activity, "com.sonyericsson.soundenhancement");
            if (hasEffect) {
                final Intent testIntent = new Intent()
                        .setAction("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL")
                        .setComponent(effectActivity);
                hasEffect = DeviceUtil.canHandleIntent(activity, testIntent);
                if (!hasEffect) {
                    // Reuses the same intent with its action and component replaced, for the
                    // fallback check.
                    hasEffect = DeviceUtil.canHandleIntent(activity, testIntent
                            .setAction("android.intent.action.MAIN")
                            .setComponent(accessoryEffectActivity));
                }
            }
            if (hasEffect) {
                soundFxPref.setEnabled(true);
            } else {
                // When no matching activity exists, the preference is removed from the screen
                // instead of being left disabled.
                preferenceScreen.removePreference(soundFxPref);
            }
        }
        synchronized (BatteryNotification.SHARED_STATE) {
            BatteryNotification.SHARED_STATE.addListener(callback);
        }
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            final Bundle extras = getArguments();
            // Defaults to Integer.MIN_VALUE when no "state" extra is present. onEvent treats any
            // value other than SOCKET_CLOSING as a request to register and refresh.
            final int state = extras.getInt("state", Integer.MIN_VALUE);
            callback.deviceAddress = extras.getCharSequence("address");
            // onEvent ignores the call if the "address" argument was missing, because it does
            // nothing while deviceAddress is null.
            callback.onEvent(state);
        }
    }
}
