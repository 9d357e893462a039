/*
 * Handles clicks in RingtonePref's dialog. A tap on a list item stores its value and schedules a
 * preview 300 ms later on the worker handler, replacing any pending one, and the first tap in a
 * session shows a toast. A button click ends the session: OK saves the value if the change
 * listener agrees, then the pending preview is dropped and the worker looper quits. handleMessage
 * runs on the worker thread and sends the play-tone action for the selected value to the
 * GaiaClient of deviceAddress.
 */
package com.velnenor.hostapp.sbh70.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import com.melvanex.android.core.CoreUtil;
import com.melvanex.android.gaia.GaiaClient;
import com.velnenor.hostapp.sbh70.R;

/**
 * Represents a listener that will be notified of the following user actions:
 * <ul>
 * <li>User clicks the dialog button.</li>
 * <li>User selects an item in the list.</li>
 * </ul>
 */
public final class RingtoneSelectionListener implements DialogInterface.OnClickListener, Handler.Callback {

    static final String TAG = RingtoneSelectionListener.class.getSimpleName();

    private final RingtonePref pref;

    /**
     * Makes the toast appear only once per dialog session; reset on any button.
     */
    private boolean playing;

    /**
     * Set by showDialog to the current value and replaced on each tap.
     */
    String selectedValue;

    Handler handler;

    /**
     * Must be set before a preview runs, since handleMessage looks up the client by it.
     */
    public CharSequence deviceAddress;

    RingtoneSelectionListener(RingtonePref pref) {
        this.pref = pref;
    }

    @Override
    public boolean handleMessage(Message m) {
        GaiaClient client = GaiaClient.getInstance(deviceAddress);
        // The value must parse as a byte, -128 to 127, or Byte.valueOf throws.
        client.send(GaiaClient.ACTION_PLAY_TONE, Byte.valueOf(selectedValue));
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CharSequence[] entryValues = pref.getEntryValues();
        // Dialog buttons use negative codes, for example BUTTON_POSITIVE is -1, while list
        // positions start at 0.
        if (which < 0) {
            playing = false;
            if (DialogInterface.BUTTON_POSITIVE == which && entryValues != null &&
                    pref.callChangeListener(selectedValue)) {
                pref.setValue(selectedValue);
            }
            if (handler != null) {
                handler.removeMessages(655881);
                Looper looper = handler.getLooper();
                if (looper != null) {
                    // quitSafely on API 18 and later lets messages already due finish; quit drops
                    // all pending ones.
                    if (CoreUtil.HAS_JBMR2) {
                        looper.quitSafely();
                    } else {
                        looper.quit();
                    }
                }
                handler = null;
            }
            dialog.dismiss();
        } else if (handler != null) {
            selectedValue = String.valueOf(entryValues[which]);
            handler.removeMessages(655881);
            // Taps at 0 ms and 200 ms leave one preview at 500 ms for the second entry.
            handler.sendEmptyMessageDelayed(655881, 300);
            if (!playing) {
                playing = true;
                Context ctx = pref.getContext().getApplicationContext();
                Toast toast = Toast.makeText(ctx, R.string.playing_headset_ringtone,
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }
}
