/*
 * Keeps the three headset preferences in step with the device status and turns a confirmed setting
 * write into a device reset. onEvent either registers this object for five GAIA actions and fills
 * the preferences from the client's cached status, or, on SOCKET_CLOSING, disables them and
 * unregisters. onUpdated then refreshes the preferences from LED and tone reads, answers a
 * completed LED or tone write by sending a reset request, and answers the reset by starting the
 * headset service's close intent. HeadsetSettingsFragment sets deviceAddress, and every path that
 * talks to the device is skipped while it is null.
 */
package com.velnenor.hostapp.sbh70;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.preference.Preference;

import com.melvanex.android.core.CoreClient;
import com.melvanex.android.core.CoreStatus;
import com.melvanex.android.core.RemoteState;
import com.melvanex.android.gaia.GaiaClient;
import com.melvanex.android.gaia.GaiaStatus;
import com.melvanex.android.gaia.LedPattern;
import com.melvanex.android.gaia.Tone;
import com.velnenor.hostapp.sbh70.internal.HeadsetService;
import com.velnenor.hostapp.sbh70.view.LedPatternPref;
import com.velnenor.hostapp.sbh70.view.RingtonePref;
import com.velnenor.hostapp.sbh70.view.StatusDispatcher;
import com.velnenor.hostapp.sbh70.view.StatusListener;

import java.lang.ref.WeakReference;

/**
 * Handles preference states.
 *
 */
@SuppressLint("DefaultLocale")
final class PrefStateCallback extends CoreClient.Callback implements StatusListener {

    private static final String TAG = PrefStateCallback.class.getSimpleName();

    /**
     * The fragment sets these weak references in onCreate. A cleared reference makes that
     * preference's update a no-op in onUpdated and in disablePrefs.
     */
    WeakReference rangeAlertPref;

    WeakReference vibratePref;

    WeakReference ringtonePref;

    /**
     * Address of the headset whose GaiaClient instance is used. It is written by
     * HeadsetSettingsFragment and read by ApplyEffectListener.
     */
    CharSequence deviceAddress;

    /**
     * This is set while a reset request is outstanding and reset when its update arrives. It
     * prevents duplicate sends.
     */
    private boolean resetPending;

    /**
     * Used only in the ACTION_RESET_DEVICE case to start the close intent.
     */
    private final WeakReference contextRef;

    /**
     * Creates a new instance.
     * @param ctx The context in effect when this is instantiated.
     */
    PrefStateCallback(final Context ctx) {
        // An activity, or any other ContextWrapper, is replaced by its application context, so the
        // weak reference does not tie this object to a screen.
        final Context appCtx = ctx instanceof ContextWrapper ? ctx.getApplicationContext() : ctx;
        contextRef = new WeakReference<Context>(appCtx);
    }

    /**
     * No work is done on dispatch; the StatusListener work happens in onEvent.
     */
    @Override
    public void onDispatch(final StatusDispatcher dispatcher) {
    }

    @Override
    protected void onUpdated(final int updated, final CoreStatus status) {
        // The cast relies on the status coming from a GaiaClient, which is the only client this
        // object registers with.
        final GaiaStatus outputs = (GaiaStatus) status;
        switch (updated) {
            case GaiaClient.ACTION_GET_LED_CONFIGURATION: {
                final LedPattern pattern = outputs.getLedPattern(LedPattern.STATE_INCOMING_CALL_ESTABLISH);
                final LedPatternPref vibrate = (LedPatternPref) vibratePref.get();
                // The preference is enabled only once real pattern data exists; the pattern is kept
                // on it, as onEvent keeps it, for ApplyEffectListener.
                if (vibrate != null && pattern != null) {
                    vibrate.setEnabled(true);
                    vibrate.setChecked(pattern.colour == LedPattern.COLOUR_BOTH);
                    vibrate.pattern = pattern;
                }
                // Only the range-alert pattern is stored here. Its enabled and checked state come
                // from the tone read in ACTION_GET_TONE_CONFIGURATION.
                final LedPattern alertPatt = outputs.getLedPattern(LedPattern.EVENT_A2DP_DISCONNECTED);
                final LedPatternPref rangeAlert = (LedPatternPref) rangeAlertPref.get();
                if (rangeAlert != null && alertPatt != null) {
                    rangeAlert.pattern = alertPatt;
                }
                break;
            }
            case GaiaClient.ACTION_GET_TONE_CONFIGURATION: {
                final byte tone = outputs.getToneEvent(Tone.EVENT_A2DP_DISCONNECTED);
                final LedPatternPref rangeAlert = (LedPatternPref) rangeAlertPref.get();
                if (rangeAlert != null) {
                    rangeAlert.setEnabled(true);
                    // NO_TONE is treated as off, matching what ApplyEffectListener writes when
                    // disabling.
                    rangeAlert.setChecked(tone != Tone.NO_TONE);
                }
                final byte call = outputs.getToneEvent(Tone.EVENT_RINGTONE);
                final RingtonePref ringtone = (RingtonePref) ringtonePref.get();
                // When the call tone reads NO_TONE, the ringtone preference is left as it was.
                if (ringtone != null && call != Tone.NO_TONE) {
                    ringtone.setEnabled(true);
                    // Masking with 0xFF reads the byte as unsigned. For example, byte -1 becomes
                    // "255", not "-1", so the stored value is always between 0 and 255.
                    ringtone.setValue(String.valueOf(call & 0xFF));
                    // The summary is set to the entry label that matches the value just set.
                    ringtone.setSummary(ringtone.getEntry());
                }
                break;
            }
            case GaiaClient.ACTION_RESET_DEVICE: {
                final CharSequence address = deviceAddress;
                final Context context = (Context) contextRef.get();
                if (address != null && context != null) {
                    // The close intent for this address is sent once the device reports that the
                    // reset action has completed.
                    context.startService(HeadsetService.createCloseIntent(context, address));
                }
                // Cleared even when no intent could be sent, so a later write can request a new
                // reset.
                resetPending = false;
                break;
            }
            case GaiaClient.ACTION_SET_LED_CONFIGURATION:
            case GaiaClient.ACTION_SET_TONE_CONFIGURATION: {
                // A confirmed range alert batches one LED write and one tone write. The first
                // update sends the reset and sets resetPending, and the second finds it set and is
                // ignored, so each change causes one reset.
                if (deviceAddress != null && !resetPending) {
                    resetPending = true;
                    // Sets the shared HostReceiver flag before the reset request is sent.
                    HostReceiver.connectionPending = true;
                    GaiaClient.getInstance(deviceAddress).send(GaiaClient.ACTION_RESET_DEVICE);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Disables all registered preferences.
     */
    final void disablePrefs() {
        // Each preference is checked on its own, so a cleared reference does not stop the others
        // from being disabled.
        final Preference vibrate = (Preference) vibratePref.get();
        if (vibrate != null) {
            vibrate.setEnabled(false);
        }
        final Preference rangeAlert = (Preference) rangeAlertPref.get();
        if (rangeAlert != null) {
            rangeAlert.setEnabled(false);
        }
        final Preference ringtone = (Preference) ringtonePref.get();
        if (ringtone != null) {
            ringtone.setEnabled(false);
        }
    }

    @Override
    public void onEvent(final int state) {
        // Without an address the event is ignored entirely. For example, onDestroy before any
        // address was set changes nothing.
        if (deviceAddress != null) {
            // SOCKET_CLOSING disables the preferences and unregisters. Any other state registers
            // and refreshes from the cached status.
            if (state == RemoteState.SOCKET_CLOSING) {
                disablePrefs();
                // Removes exactly the five actions that the branch below adds.
                GaiaClient.getInstance(deviceAddress).removeCallback(this,
                        GaiaClient.ACTION_RESET_DEVICE,
                        GaiaClient.ACTION_SET_LED_CONFIGURATION,
                        GaiaClient.ACTION_SET_TONE_CONFIGURATION,
                        GaiaClient.ACTION_GET_TONE_CONFIGURATION,
                        GaiaClient.ACTION_GET_LED_CONFIGURATION);
            } else {
                final GaiaClient gaia = GaiaClient.getInstance(deviceAddress);
                gaia.addCallback(this,
                        GaiaClient.ACTION_RESET_DEVICE,
                        GaiaClient.ACTION_SET_LED_CONFIGURATION,
                        GaiaClient.ACTION_SET_TONE_CONFIGURATION,
                        GaiaClient.ACTION_GET_TONE_CONFIGURATION,
                        GaiaClient.ACTION_GET_LED_CONFIGURATION);
                // Reads the client's cached status, so the preferences are filled at once instead
                // of waiting for the next get-configuration update.
                final GaiaStatus status = gaia.getStatus();
                final byte call = status.getToneEvent(Tone.EVENT_RINGTONE);
                final byte alert = status.getToneEvent(Tone.EVENT_A2DP_DISCONNECTED);
                final LedPattern pattern = status.getLedPattern(LedPattern.STATE_INCOMING_CALL_ESTABLISH);
                final RingtonePref ringtone = (RingtonePref) ringtonePref.get();
                final LedPatternPref vibrate = (LedPatternPref) vibratePref.get();
                final LedPatternPref rangeAlert = (LedPatternPref) rangeAlertPref.get();
                final boolean hasCall = pattern != null;
                // All three preferences are expected to be present here. Ringtone and vibrate are
                // usable only when LED pattern STATE_INCOMING_CALL_ESTABLISH exists.
                ringtone.setEnabled(hasCall);
                vibrate.setEnabled(hasCall);
                if (hasCall) {
                    // The same unsigned byte conversion used in onUpdated.
                    ringtone.setValue(String.valueOf(call & 0xFF));
                    ringtone.setSummary(ringtone.getEntry());
                    vibrate.setChecked(pattern.colour == LedPattern.COLOUR_BOTH);
                    vibrate.pattern = pattern;
                }
                final LedPattern alertPatt = status.getLedPattern(LedPattern.EVENT_A2DP_DISCONNECTED);
                final boolean hasAlert = alertPatt != null;
                // The range alert is enabled when its LED pattern exists, but its checked state
                // comes from the alert tone, where NO_TONE means off.
                rangeAlert.setEnabled(hasAlert);
                if (hasAlert) {
                    rangeAlert.setChecked(alert != Tone.NO_TONE);
                    rangeAlert.pattern = alertPatt;
                }
            }
        }
    }

}
