package com.velnenor.hostapp.sbh70;

import android.preference.Preference;
import android.support.v4.app.FragmentManager;

import com.velnenor.hostapp.sbh70.view.ResetRequiredDialog;

/**
 * A preference-change listener intended for ringtone preferences.
 *
 */
final class RingtoneChangeListener implements Preference.OnPreferenceChangeListener {

    /**
     * This listener is one-shot. After the first String value it drops manager and request, so
     * later changes pass through without a dialog.
     */
    private final CharSequence originalValue;

    private FragmentManager manager;

    private ApplyEffectListener request;

    /**
     * Creates a new listener.
     * @param fragmentManager A support-library manager for dialogs.
     * @param applyListener The listener that receives the desired value and applies it on
     *                      confirmation.
     * @param value The original value, to compare and revert in case of lacking reset confirmation.
     */
    RingtoneChangeListener(final FragmentManager fragmentManager,
                           final ApplyEffectListener applyListener,
                           final CharSequence value) {
        manager = fragmentManager;
        request = applyListener;
        originalValue = value;
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        // Non-String values are ignored, but the change is still accepted below.
        if ((newValue instanceof String) && (manager != null) && (request != null)) {
            request.tone = (String) newValue;
            // Re-picking the original value shows no dialog, yet it still uses up the listener.
            if (!request.tone.equals(originalValue)) {
                final RevertPrefListener revertCb =
                        new RevertPrefListener(preference, originalValue);
                ResetRequiredDialog.showResetDialog(manager, request, revertCb, revertCb);
            }
            // Clearing these makes every later call fall through to the plain accept.
            manager = null;
            request = null;
        }
        // The preference always stores the new value at once. Undoing it is left to
        // RevertPrefListener.
        return true;
    }
}
