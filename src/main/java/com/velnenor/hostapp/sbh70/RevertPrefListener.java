package com.velnenor.hostapp.sbh70;

import android.content.DialogInterface;
import android.preference.Preference;

import com.velnenor.hostapp.sbh70.view.LedPatternPref;
import com.velnenor.hostapp.sbh70.view.RingtonePref;

import java.lang.ref.WeakReference;

/**
 * Companion class for {@link com.velnenor.hostapp.sbh70.view.ResetRequiredDialog}.
 *
 */
final class RevertPrefListener implements
        DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

    /**
     * This is null for LED preferences, which revert by toggling instead.
     */
    private final CharSequence originalValue;

    private final WeakReference prefRef;

    /**
     * Creates a new listener.
     * @param pref The preference this instance should keep track of.
     */
    RevertPrefListener(final Preference pref) {
        prefRef = new WeakReference<Preference>(pref);
        originalValue = null;
    }

    /**
     * Creates a new ringtone-preference listener.
     * @param pref The preference this instance should keep track of.
     * @param value The original value of the preference.
     */
    RevertPrefListener(final Preference pref, final CharSequence value) {
        prefRef = new WeakReference<Preference>(pref);
        originalValue = value;
    }

    /**
     * Cancelling the dialog and clicking any of its buttons both run the same revert.
     */
    @Override
    public void onCancel(final DialogInterface dialog) {
        final Preference pref = (Preference) prefRef.get();
        if (pref instanceof LedPatternPref) {
            final LedPatternPref ledPref = (LedPatternPref) pref;
            // This assumes the checkbox was toggled exactly once since the dialog opened. Flipping
            // it restores the earlier state.
            ledPref.setChecked(!ledPref.isChecked());
        } else if (pref instanceof RingtonePref) {
            final RingtonePref tonePref = (RingtonePref) pref;
            // A null original value clears the ringtone value.
            tonePref.setValue(originalValue == null ? null : originalValue.toString());
        }
        // After the first revert the reference is gone, so repeated calls do nothing.
        prefRef.clear();
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        onCancel(dialog);
    }
}
