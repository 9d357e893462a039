/*
 * Shows pairing instructions from dialog_setup2_manual, with a close button and a way to open the
 * system Bluetooth settings. On Lollipop and later, a themed support AlertDialog has a
 * "setup_bluetooth" button handled by onClick(DialogInterface, int). On older versions the
 * platform dialog has only the close button, and onStart wires the layout's own
 * btn_setup_bluetooth view to onClick(View). Both paths dismiss the dialog before starting the
 * settings screen.
 */
package com.velnenor.hostapp.sbh70.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;

import com.sybelix.android.util.common.DeviceUtil;
import com.melvanex.android.core.CoreUtil;
import com.velnenor.hostapp.sbh70.R;

public final class PairingDialog extends DialogFragment implements DialogInterface.OnClickListener, View.OnClickListener {
    private static final String TAG = PairingDialog.class.getSimpleName();

    public static void showPairingDialog(FragmentManager fm) {
        PairingDialog dialog = new PairingDialog();
        DeviceUtil.commitFragment(fm, dialog, TAG);
    }

    @Override
    public Dialog onCreateDialog() {
        Dialog dialog;
        // The layout is set by resource id here; the older branch inflates it without a parent.
        if (CoreUtil.HAS_LOLLIPOP) {
            android.support.v7.app.AlertDialog.Builder builder =
                    new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.ColoredDialogTheme);
            builder.setTitle(R.string.setup_pairing_title);
            builder.setView(R.layout.dialog_setup2_manual);
            // The positive slot holds the cancel label and no listener, so it only closes the
            // dialog.
            builder.setPositiveButton(android.R.string.cancel, null);
            builder.setNegativeButton(R.string.setup_bluetooth, this);
            dialog = builder.create();
        } else {
            Activity activity = getActivity();
            View view = LayoutInflater.from(activity).inflate(R.layout.dialog_setup2_manual, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.setup_pairing_title);
            builder.setView(view);
            builder.setPositiveButton(android.R.string.cancel, null);
            dialog = builder.create();
        }
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // mDialog is the fragment's dialog, shown by super.onStart(), so its layout views can be
        // found.
        Dialog dialog = mDialog;
        // Only the older branch needs this, because on Lollipop the settings action is a dialog
        // button.
        if (!CoreUtil.HAS_LOLLIPOP && dialog != null) {
            View button = dialog.findViewById(R.id.btn_setup_bluetooth);
            // The layout must contain btn_setup_bluetooth, or findViewById returns null here.
            button.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dismiss();
        startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    @Override
    public void onClick(View v) {
        dismiss();
        // Any click closes the dialog, but only the setup button opens Bluetooth settings.
        if (v.getId() == R.id.btn_setup_bluetooth) {
            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
        }
    }
}
