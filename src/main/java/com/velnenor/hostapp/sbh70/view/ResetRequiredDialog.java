/*
 * Asks the user to confirm a required reset, using the listeners the caller gives for Yes, Cancel
 * and a cancelled dialog. The listeners are passed through fields set in showResetDialog, not
 * through the arguments. They are cleared when the dialog is cancelled, and on pre-Lollipop
 * devices also on dismiss.
 */
package com.velnenor.hostapp.sbh70.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.sybelix.android.util.common.DeviceUtil;
import com.melvanex.android.core.CoreUtil;
import com.velnenor.hostapp.sbh70.R;

public final class ResetRequiredDialog extends DialogFragment {
    private static final String TAG = ResetRequiredDialog.class.getSimpleName();

    private DialogInterface.OnCancelListener cancelListener;

    private DialogInterface.OnClickListener positiveListener;

    private DialogInterface.OnClickListener negativeListener;

    /**
     * Any listener may be null; a null button listener only closes the dialog.
     */
    public static void showResetDialog(FragmentManager fm,
            DialogInterface.OnClickListener positive,
            DialogInterface.OnClickListener negative,
            DialogInterface.OnCancelListener cancel) {
        ResetRequiredDialog dialog = new ResetRequiredDialog();
        dialog.positiveListener = positive;
        dialog.negativeListener = negative;
        dialog.cancelListener = cancel;
        DeviceUtil.commitFragment(fm, dialog, TAG);
    }

    @Override
    public Dialog onCreateDialog() {
        System.gc();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.ColoredLightDialogTheme);
        builder.setMessage(R.string.dialog_reset_required);
        builder.setPositiveButton(android.R.string.yes, positiveListener);
        builder.setNegativeButton(android.R.string.cancel, negativeListener);
        return builder.create();
    }

    /**
     * Clears the button listeners and calls the cancel listener once, then drops it so a later
     * cancel does not call it again.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        positiveListener = null;
        negativeListener = null;
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
            cancelListener = null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Before Lollipop every listener is dropped on dismiss; on later versions they stay until
        // a cancel clears them.
        if (!CoreUtil.HAS_LOLLIPOP) {
            cancelListener = null;
            positiveListener = null;
            negativeListener = null;
        }
    }
}
