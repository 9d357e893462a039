package com.velnenor.hostapp.sbh70;

import android.content.DialogInterface;

import com.melvanex.android.gaia.GaiaClient;
import com.melvanex.android.gaia.LedPattern;
import com.melvanex.android.gaia.Tone;

import java.lang.ref.WeakReference;

/**
 * A listener for confirmations triggered from {@link HeadsetSettingsFragment}.
 *
 */
final class ApplyEffectListener implements DialogInterface.OnClickListener {

    @SuppressWarnings("UnusedDeclaration")
    private static final String TAG = ApplyEffectListener.class.getSimpleName();

    /**
     * The caller sets these fields before the dialog is shown. The key decides which of them are
     * read.
     */
    boolean enabled;

    LedPattern pattern;

    String tone;

    private final CharSequence key;

    private final WeakReference callbackRef;

    /**
     * Creates a new listener.
     * @param cbKey What preference to react to.
     * @param cb    The state callback responsible for the preference.
     */
    ApplyEffectListener(final CharSequence cbKey, final PrefStateCallback cb) {
        key = cbKey;
        callbackRef = new WeakReference<>(cb);
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        final PrefStateCallback cb = (PrefStateCallback) callbackRef.get();
        CharSequence address = null;
        if (cb != null) {
            address = cb.deviceAddress;
            // The preferences stay disabled until status updates from the device re-enable them.
            // Clearing the reference makes a second click send nothing, because the address stays
            // null.
            cb.disablePrefs();
            callbackRef.clear();
        }
        if (address != null) {
            final GaiaClient gaia = GaiaClient.getInstance(address);
            final boolean toggle = enabled;
            final LedPattern effect = pattern;
            if (effect != null && HeadsetSettingsFragment.vibrateKey.equals(key)) {
                // COLOUR_BOTH means enabled and COLOUR_LED_A means disabled. PrefStateCallback
                // treats COLOUR_BOTH as checked.
                effect.colour = toggle ? LedPattern.COLOUR_BOTH : LedPattern.COLOUR_LED_A;
                gaia.send(GaiaClient.ACTION_SET_LED_CONFIGURATION,
                        LedPattern.STATE_INCOMING_CALL_ESTABLISH, effect);
            } else if (effect != null && HeadsetSettingsFragment.rangeAlertKey.equals(key)) {
                // Both writes are batched and then sent together by execute(). A tone of NO_TONE is
                // what PrefStateCallback reads back as unchecked.
                effect.onDuration = toggle ? (short) 100 : (short) 0;
                gaia.batch(GaiaClient.ACTION_SET_LED_CONFIGURATION,
                        LedPattern.EVENT_A2DP_DISCONNECTED, effect);
                gaia.batch(GaiaClient.ACTION_SET_TONE_CONFIGURATION, Tone.EVENT_A2DP_DISCONNECTED,
                        toggle ? Tone.LOW_BATTERY_TONE : Tone.NO_TONE);
                gaia.execute();
            } else if (HeadsetSettingsFragment.ringtoneKey.equals(key)) {
                // Byte.valueOf parses only a decimal string in the range -128..127. Anything else,
                // including null, throws NumberFormatException.
                gaia.send(GaiaClient.ACTION_SET_TONE_CONFIGURATION, Tone.EVENT_RINGTONE,
                        Byte.valueOf(tone));
            }
        }
    }

}
