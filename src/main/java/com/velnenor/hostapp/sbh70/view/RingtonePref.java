/*
 * A ListPreference that builds its own single-choice support AlertDialog and hands every click to
 * a RingtoneSelectionListener, which previews tapped entries on the headset and saves on OK. Each
 * showDialog starts a background HandlerThread, points the listener's handler at it and starts
 * from the current value. Each way of closing the dialog reaches onDismiss, which runs the
 * listener's negative path and quits that thread. Through reflection it registers for activity
 * destroy so an open dialog is dismissed with the activity; onDialogClosed is empty because the
 * listener does the saving.
 */
package com.velnenor.hostapp.sbh70.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;

import com.velnenor.hostapp.sbh70.R;

import java.lang.reflect.Method;

public class RingtonePref extends ListPreference {

    /**
     * Found once and reused on later openings.
     */
    private Method registerDestroyListenerMethod;

    /**
     * The dialog shown last, returned by getDialog() instead of the base class's.
     */
    private AlertDialog dialog;

    /**
     * One listener per preference, reused for each dialog opening.
     */
    public final RingtoneSelectionListener dialogListener = new RingtoneSelectionListener(this);

    public RingtonePref(Context context) {
        super(context);
    }

    public RingtonePref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Dialog getDialog() {
        return dialog;
    }

    /** Opened to RingtoneSelectionListener, which asks before it keeps a value. */
    @Override
    public boolean callChangeListener(Object newValue) {
        return super.callChangeListener(newValue);
    }

    /**
     * Reached through the listener registered in showDialog.
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * A dialog closed without a button (back key, outside tap, activity destroyed) ends its
     * session as cancel does, which stops the worker thread.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // After OK the listener has already saved the value and cleared its handler, so this call
        // only resets its playing flag.
        dialogListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Do nothing.
    }

    @Override
    protected void showDialog(Bundle state) {
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();
        // Same check and message as the base ListPreference.
        if (entries == null || entryValues == null) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array.");
        }

        Context context = getContext();
        RingtoneSelectionListener listener = dialogListener;
        // Background thread on which the selected ringtone is sent to the headset.
        HandlerThread workerThread = new HandlerThread(RingtoneSelectionListener.TAG,
                Process.THREAD_PRIORITY_BACKGROUND);
        workerThread.start();
        // The listener is the handler callback, so its handleMessage runs on the worker thread.
        listener.handler = new Handler(workerThread.getLooper(), listener);
        // OK without a tap keeps the current value.
        listener.selectedValue = getValue();

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.ColoredLightDialogTheme)
                .setTitle(getDialogTitle());

        // -1 when the current value is not in entryValues, which leaves no item checked.
        int selectedIndex = findIndexOfValue(getValue());
        // Single choice list of the entries.
        builder.P.mItems = entries;
        builder.P.mOnClickListener = dialogListener;
        builder.P.mCheckedItem = selectedIndex;
        builder.P.mIsSingleChoice = true;
        // Both buttons go to the same listener, which tells them apart by their negative which
        // codes.
        builder = builder.setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener);

        View view = onCreateDialogView();
        if (view != null) {
            onBindDialogView(view);
            builder.P.mView = view;
            // A zero layout id makes the dialog use the view object set above.
            builder.P.mViewLayoutResId = 0;
            builder.P.mViewSpacingSpecified = false;
        } else {
            builder.P.mMessage = getDialogMessage();
        }

        // Register through reflection so that onActivityDestroy() is called.
        PreferenceManager preferenceManager = getPreferenceManager();
        // A failure is ignored; the dialog still works but is not dismissed on activity destroy.
        try {
            if (registerDestroyListenerMethod == null) {
                registerDestroyListenerMethod = PreferenceManager.class.getDeclaredMethod(
                        "registerOnActivityDestroyListener",
                        PreferenceManager.OnActivityDestroyListener.class);
                registerDestroyListenerMethod.setAccessible(true);
            }
            registerDestroyListenerMethod.invoke(preferenceManager, this);
        } catch (Exception e) {
            // Unable to register.
        }

        AlertDialog dialog = builder.create();
        this.dialog = dialog;

        // Restores saved dialog state, such as the checked item, after recreation.
        if (state != null) {
            dialog.onRestoreInstanceState(state);
        }
        // Set after create(), so back, outside taps and buttons all reach onDismiss.
        dialog.setOnDismissListener(this);
        dialog.show();
    }
}
