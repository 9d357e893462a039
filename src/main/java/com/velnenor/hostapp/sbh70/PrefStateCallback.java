package com.velnenor.hostapp.sbh70;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.preference.Preference;

import com.melvanex.android.core.CoreClient;
import com.melvanex.android.core.CoreStatus;
import com.melvanex.android.gaia.GaiaClient;
import com.melvanex.android.gaia.GaiaStatus;
import com.melvanex.android.gaia.LedPattern;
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
     * The fragment sets these three right after construction. onUpdated, onEvent and disablePrefs
     * call get() on them without a null check.
     */
    WeakReference rangeAlertPref;

    WeakReference vibratePref;

    WeakReference ringtonePref;

    CharSequence deviceAddress;

    /**
     * This is set while a connect request is outstanding and reset when its update arrives. It
     * prevents duplicate sends.
     */
    private boolean connecting;

    private final WeakReference contextRef;

    /**
     * Creates a new instance.
     * @param ctx The context in effect when this is instantiated.
     */
    PrefStateCallback(final Context ctx) {
        // A ContextWrapper such as an Activity is replaced by its application context, so no
        // activity is retained. Other contexts are kept as given.
        final Context appCtx = ctx instanceof ContextWrapper ? ctx.getApplicationContext() : ctx;
        contextRef = new WeakReference<Context>(appCtx);
    }

    @Override
    public void onDispatch(final StatusDispatcher dispatcher) {
    }

    @Override
    protected void onUpdated(final int updated, final CoreStatus status) {
        final GaiaStatus outputs = (GaiaStatus) status;
        switch (updated) {
            case 655745: {
                final LedPattern pattern = outputs.getLedPattern(65541);
                final LedPatternPref vibrate = (LedPatternPref) vibratePref.get();
                // The preference is enabled only once real pattern data exists; the pattern is kept
                // on it, as onEvent keeps it, for ApplyEffectListener.
                if (vibrate != null && pattern != null) {
                    vibrate.setEnabled(true);
                    vibrate.setChecked(pattern.colour == 4);
                    vibrate.pattern = pattern;
                }
                final LedPattern alertPatt = outputs.getLedPattern(155770);
                final LedPatternPref rangeAlert = (LedPatternPref) rangeAlertPref.get();
                if (rangeAlert != null && alertPatt != null) {
                    rangeAlert.pattern = alertPatt;
                }
                break;
            }
            case 655746: {
                final byte tone = outputs.getToneEvent((short) 24698);
                final LedPatternPref rangeAlert = (LedPatternPref) rangeAlertPref.get();
                if (rangeAlert != null) {
                    rangeAlert.setEnabled(true);
                    // 102 is treated as off, matching what ApplyEffectListener writes when
                    // disabling.
                    rangeAlert.setChecked(tone != 102);
                }
                final byte call = outputs.getToneEvent((short) 255);
                final RingtonePref ringtone = (RingtonePref) ringtonePref.get();
                // When the call tone reads 102, the ringtone preference is left as it was.
                if (ringtone != null && call != 102) {
                    ringtone.setEnabled(true);
                    // The signed byte is shown as unsigned, so (byte) -123 becomes "133".
                    ringtone.setValue(String.valueOf((int) call & 0xFF));
                    ringtone.setSummary(ringtone.getEntry());
                }
                break;
            }
            case 655874: {
                final CharSequence address = deviceAddress;
                final Context context = (Context) contextRef.get();
                if (address != null && context != null) {
                    final Intent closeIntent = HeadsetService.createCloseIntent(context, address);
                    context.startService(closeIntent);
                }
                // This is reset even when no close intent could be started. A later update can
                // then request again.
                connecting = false;
                break;
            }
            case 655617:
            case 655618: {
                // Only one request is sent until the matching update clears the flag.
                if (deviceAddress != null && !connecting) {
                    connecting = true;
                    HostReceiver.connectionPending = true;
                    GaiaClient.getInstance(deviceAddress).send(655874);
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
        if (deviceAddress != null) {
            // This state disables the preferences and unregisters. Any other state registers and
            // refreshes from the cached status.
            if (state == 806916) {
                disablePrefs();
                GaiaClient.getInstance(deviceAddress).removeCallback(this,
                        655874,
                        655617,
                        655618,
                        655746,
                        655745);
            } else {
                final GaiaClient gaia = GaiaClient.getInstance(deviceAddress);
                // These ids must match the list passed to removeCallback above.
                gaia.addCallback(this,
                        655874,
                        655617,
                        655618,
                        655746,
                        655745);
                final GaiaStatus status = gaia.getStatus();
                final byte call = status.getToneEvent((short) 255);
                final byte alert = status.getToneEvent((short) 24698);
                final LedPattern pattern = status.getLedPattern(65541);
                final RingtonePref ringtone = (RingtonePref) ringtonePref.get();
                final LedPatternPref vibrate = (LedPatternPref) vibratePref.get();
                final LedPatternPref rangeAlert = (LedPatternPref) rangeAlertPref.get();
                final boolean hasCall = pattern != null;
                // All three preferences are expected to be present here. Ringtone and vibrate are
                // usable only when LED pattern 65541 exists.
                ringtone.setEnabled(hasCall);
                vibrate.setEnabled(hasCall);
                if (hasCall) {
                    ringtone.setValue(String.valueOf((int) call & 0xFF));
                    ringtone.setSummary(ringtone.getEntry());
                    vibrate.setChecked(pattern.colour == 4);
                    // The pattern is stored on the preference so the fragment can hand it to
                    // ApplyEffectListener.
                    vibrate.pattern = pattern;
                }
                final LedPattern alertPatt = status.getLedPattern(155770);
                final boolean hasAlert = alertPatt != null;
                rangeAlert.setEnabled(hasAlert);
                if (hasAlert) {
                    rangeAlert.setChecked(alert != 102);
                    rangeAlert.pattern = alertPatt;
                }
            }
        }
    }

}
