package com.velnenor.hostapp.sbh70;

import android.content.DialogInterface;

import com.melvanex.android.gaia.GaiaClient;
import com.melvanex.android.gaia.LedPattern;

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
                // Colour 4 means enabled and 1 means disabled. PrefStateCallback treats colour ==
                // 4 as checked.
                effect.colour = toggle ? (byte) 4 : (byte) 1;
                gaia.send(655617, 65541, effect);
            } else if (effect != null && HeadsetSettingsFragment.rangeAlertKey.equals(key)) {
                // Both writes are batched and then sent together by execute(). A tone of 102 is
                // what PrefStateCallback reads back as unchecked.
                effect.onDuration = toggle ? (short) 100 : (short) 0;
                gaia.batch(655617, 155770, effect);
                gaia.batch(655618, (short) 24698, toggle ? (byte) 81 : (byte) 102);
                gaia.execute();
            } else if (HeadsetSettingsFragment.ringtoneKey.equals(key)) {
                // Byte.valueOf parses only a decimal string in the range -128..127. Anything else,
                // including null, throws NumberFormatException.
                gaia.send(655618, (short) 255, Byte.valueOf(tone));
            }
        }
    }

}
