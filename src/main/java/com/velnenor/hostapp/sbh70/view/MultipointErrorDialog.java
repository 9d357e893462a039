/*
 * Offers a retry when a multipoint connection fails, but only for a device whose name DeviceModels
 * accepts. The address goes into the fragment arguments, and Retry starts HeadsetService with an
 * open intent for it.
 */
package com.velnenor.hostapp.sbh70.view;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.sybelix.android.util.common.DeviceUtil;
import com.melvanex.android.core.CoreManager;
import com.velnenor.hostapp.sbh70.R;
import com.velnenor.hostapp.sbh70.internal.HeadsetService;
import com.velnenor.smartconnect.accessorybatterymonitor.DeviceModels;

/**
 * Information regarding multipoint connection.
 */
public final class MultipointErrorDialog extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String TAG = MultipointErrorDialog.class.getSimpleName();

    /**
     * Does nothing when the device cannot be found or its name does not match; otherwise commits
     * the dialog under TAG.
     */
    public static void showMultipointError(CharSequence identifier, FragmentManager fm) {
        BluetoothDevice device = CoreManager.getRemoteDevice(identifier);
        if (device != null && DeviceModels.isSbh70OrRoss(device.getName())) {
            MultipointErrorDialog dialog = new MultipointErrorDialog();
            // Kept in the arguments, so a dialog recreated after a rotation still has it.
            Bundle args = new Bundle();
            args.putCharSequence("address", identifier);
            dialog.setArguments(args);
            DeviceUtil.commitFragment(fm, dialog, TAG);
        }
    }

    @Override
    public Dialog onCreateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.ColoredLightDialogTheme);
        builder.setMessage(R.string.dialog_multipoint_error);
        builder.setPositiveButton(R.string.dialog_retry, this);
        // Skip has no listener, so it only closes the dialog.
        builder.setNegativeButton(R.string.dialog_skip, null);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only Retry reaches this method. The application context is used so starting the service
        // does not depend on the activity.
        Context context = getActivity().getApplicationContext();
        context.startService(
                HeadsetService.createOpenIntent(context, getArguments().getCharSequence("address")));
    }
}
