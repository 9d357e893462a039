/*
 * Drives the headset settings page and its PrefStateCallback over a HeadsetRig link. It checks
 * that the entries show the values read from the headset, that changes go through a reset dialog
 * and reach the headset, and that a destroyed page or a closing link no longer acts. Some tests
 * open a link with openLink and launch home. Others build a PrefStateCallback directly with the
 * callback helper, which fills its weak references as the page does. UI steps queue work on the
 * main looper, so tap, button and the tests call idle before asserting, and standIn reads what
 * rig.headset recorded.
 */
package com.velnenor.hostapp.sbh70;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvanex.android.core.RemoteState;
import com.melvanex.android.gaia.GaiaClient;
import com.melvanex.android.gaia.GaiaStatus;
import com.velnenor.hostapp.sbh70.view.LedPatternPref;
import com.velnenor.hostapp.sbh70.view.RingtonePref;

import host.AndroidHost;
import host.HeadsetRig;
import standin.HeadsetStandIn;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The settings page over the link, and the rules of its callback and changes. */
@RunWith(RobolectricTestRunner.class)
public class HeadsetSettingsTest extends HomeTestBase {

    @Test
    public void settingsShowTheHeadsetsValuesAndApplyAChangeAfterAReset() throws Exception {
        // A test that sets rig gets its link closed by closeAll in the base class; openLink needs
        // rig.host to wait on.
        rig = new HeadsetRig("SBH70");
        openLink();
        // Child 1 of the tab strip is the Settings tab; the click only queues the page switch, so
        // idle must run before the fragment can be found.
        launchHome().getChildAt(1).performClick();
        idle();
        HeadsetSettingsFragment page = (HeadsetSettingsFragment)
                home.get().getFragmentManager().findFragmentById(R.id.pager);
        LedPatternPref vibrate = (LedPatternPref) page.findPreference("pref_call_vibrate");
        LedPatternPref rangeAlert = (LedPatternPref) page.findPreference("pref_range_alert");
        RingtonePref ringtone = (RingtonePref) page.findPreference("pref_headset_ringtone");
        assertTrue(vibrate.isEnabled() && vibrate.isChecked());
        assertTrue(rangeAlert.isEnabled() && rangeAlert.isChecked());
        // The ringtone value is tone event 255 read by openLink, 12, held as a string.
        assertTrue(ringtone.isEnabled() && ringtone.getValue().equals("12"));
        assertEquals("Four-note falling scale", ringtone.getSummary());

        // Turning the range alert off asks for a reset; cancel puts the entry back.
        ListView list = page.getView().findViewById(android.R.id.list);
        // tap idles, so the reset dialog is already showing and the entry is unchecked before any
        // answer is given.
        tap(list, rangeAlert);
        assertFalse(rangeAlert.isChecked());
        button(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(rangeAlert.isChecked());

        // OK without a tap keeps the tone; back closes the list and ends its worker.
        tap(list, ringtone);
        ((AlertDialog) ringtone.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // OK with no item tapped leaves the stored value at 12.
        assertEquals("12", ringtone.getValue());
        tap(list, ringtone);
        ringtone.getDialog().cancel();
        idle();
        // The worker is found only by its thread name, so it counts as ended once no live thread
        // has that name; await polls for up to 10000 ms.
        assertTrue(rig.host.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(
                t -> t.getName().equals("RingtoneSelectionListener")), 10000));

        // The ringtone list plays each tapped tone on the headset and keeps the last on OK.
        tap(list, ringtone);
        AlertDialog tones = (AlertDialog) ringtone.getDialog();
        ListView items = (ListView) ((ViewGroup) tones.findViewById(android.R.id.custom)).getChildAt(0);
        // performItemClick with a null view passes position and id 2; the headset's last played
        // tone must become 55, and position 3 must make it 56.
        items.performItemClick(null, 2, 2);
        assertTrue(rig.host.await(() -> rig.headset.lastTone() == 55, 10000));
        items.performItemClick(null, 3, 3);
        assertTrue(rig.host.await(() -> rig.headset.lastTone() == 56, 10000));
        tones.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The value is committed only on OK and is the last tapped tone, 56, not the first, 55.
        assertEquals("56", ringtone.getValue());

        // "Yes" sends it; the headset's acknowledgement asks for the reset, then the link closes.
        button(DialogInterface.BUTTON_POSITIVE);
        // The entry is disabled as soon as Yes is pressed, before the headset answers.
        assertFalse(ringtone.isEnabled());
        // Both must hold at once: the reset request flag is set and the link has closed.
        assertTrue(rig.host.await(() -> HostReceiver.connectionPending
                && !GaiaClient.getInstance(ADDRESS).isOpened(), 10000));
        // The tones map of rig.headset holds 56 as a byte under key 0xFF, showing the write
        // reached the headset.
        assertEquals((byte) 56, standIn("tones", 0xFF));
    }

    @Test
    public void aClosedSettingsPageNoLongerActsOnTheLink() throws Exception {
        rig = new HeadsetRig("SBH70");
        openLink();
        launchHome().getChildAt(1).performClick();
        idle();
        // Destroying home drops the settings page; home is nulled so closeAll does not destroy it
        // a second time.
        home.pause().stop().destroy();
        home = null;
        // The headset acknowledges an LED change: only a live settings page asks for a reset.
        GaiaClient.getInstance(ADDRESS).dispatch(0xFFFFFF8000000000L | 655617, new byte[] {0});
        idle();
        assertFalse(HostReceiver.connectionPending);
    }

    @Test
    public void yesWritesTheLedEntriesOff() throws Exception {
        rig = new HeadsetRig("SBH70");
        openLink();
        GaiaStatus status = GaiaClient.getInstance(ADDRESS).getStatus();
        LedPatternPref pref = new LedPatternPref(app);
        // One LedPatternPref fills both LED slots; only the listeners' patterns and the callback
        // matter here.
        PrefStateCallback callback = callback(pref, pref, new RingtonePref(app));
        ApplyEffectListener vibrate = new ApplyEffectListener(HeadsetSettingsFragment.vibrateKey, callback);
        // Each listener needs its pattern set before onClick; the patterns come from the status
        // read while openLink waited.
        vibrate.pattern = status.getLedPattern(65541);
        vibrate.onClick(null, DialogInterface.BUTTON_POSITIVE);
        ApplyEffectListener alert = new ApplyEffectListener(HeadsetSettingsFragment.rangeAlertKey, callback);
        alert.pattern = status.getLedPattern(155770);
        alert.onClick(null, DialogInterface.BUTTON_POSITIVE);
        // Vibration off is colour 1; the range alert off is no light and tone 102.
        assertTrue(rig.host.await(() -> Byte.valueOf((byte) 102).equals(standIn("tones", 0x7A)), 10000));
        // Byte 13 of the LED record under 0x105 must be 1, and byte 1 of the record under 0x27A
        // must be 0.
        assertEquals(1, ((byte[]) standIn("leds", 0x105))[13]);
        assertEquals(0, ((byte[]) standIn("leds", 0x27A))[1]);
    }

    @Test
    public void closingLinkDisablesTheEntriesAndStopsTheirUpdates() {
        // AndroidHost alone sets up no headset and leaves rig null, so closeAll closes nothing and
        // the test ends the session itself.
        new AndroidHost();
        LedPatternPref vibrate = new LedPatternPref(app);
        LedPatternPref rangeAlert = new LedPatternPref(app);
        RingtonePref ringtone = new RingtonePref(app);
        PrefStateCallback callback = callback(vibrate, rangeAlert, ringtone);
        GaiaClient gaia = GaiaClient.getInstance(ADDRESS);
        // SOCKET_OPENED comes first, so the entries take the patterns dispatched next.
        callback.onEvent(RemoteState.SOCKET_OPENED);
        gaia.dispatch(655745, VIBRATE_ON);
        // The range-alert pattern is VIBRATE_ON with bytes 1 to 3 changed; read big-endian, 0x01
        // 0x00 0x05 is 65541 and 0x02 0x60 0x7A is 155770, the two keys asserted below.
        byte[] alert = VIBRATE_ON.clone();
        alert[1] = 2;
        alert[2] = 0x60;
        alert[3] = 0x7A;
        gaia.dispatch(655745, alert);
        idle();
        assertTrue(vibrate.isEnabled() && vibrate.isChecked());
        // The patterns that came after the page showed are kept for a later change.
        assertSame(gaia.getStatus().getLedPattern(65541), vibrate.pattern);
        assertSame(gaia.getStatus().getLedPattern(155770), rangeAlert.pattern);
        // rangeAlert and ringtone are enabled by hand so the closing event has three enabled
        // entries to turn off.
        rangeAlert.setEnabled(true);
        ringtone.setEnabled(true);

        callback.onEvent(RemoteState.SOCKET_CLOSING);
        assertFalse(vibrate.isEnabled() || rangeAlert.isEnabled() || ringtone.isEnabled());
        // After closing, a fresh vibrate pattern must not turn the entry back on.
        gaia.dispatch(655745, VIBRATE_ON);
        idle();
        assertFalse(vibrate.isEnabled());
        // The session is ended here because closeAll closes a link only when rig is set.
        gaia.endSession();
    }

    @Test
    public void onlyOneResetIsAskedUntilItsAcknowledgement() {
        new AndroidHost();
        LedPatternPref vibrate = new LedPatternPref(app);
        PrefStateCallback callback = callback(vibrate, vibrate, new RingtonePref(app));
        GaiaClient gaia = GaiaClient.getInstance(ADDRESS);
        // 655617 asks for a reset and sets the flag; clearing it by hand shows whether the next id
        // asks again.
        callback.onUpdated(655617, gaia.getStatus());
        assertTrue(HostReceiver.connectionPending);
        HostReceiver.connectionPending = false;
        // 655618 does not ask again while the first request is unanswered.
        callback.onUpdated(655618, gaia.getStatus());
        assertFalse(HostReceiver.connectionPending);

        // 655874 makes the callback start the close service for its deviceAddress, and after it
        // 655618 asks for the reset again.
        callback.onUpdated(655874, gaia.getStatus());
        Intent close = shadowOf(app).getNextStartedService();
        assertEquals("com.velnenor.hostapp.sbh70.action.CLOSE_DEVICE", close.getAction());
        assertEquals(ADDRESS, close.getCharSequenceExtra("address"));
        callback.onUpdated(655618, gaia.getStatus());
        assertTrue(HostReceiver.connectionPending);
        gaia.endSession();
    }

    /** The headset's incoming-call LED pattern: vibration on. */
    private static final byte[] VIBRATE_ON = {0, 1, 0, 5, 0, 100, 0, 100, 0, 0, 0, 0, 100, 100, 0, 0, 1, 4};

    /** A callback for the three entries, as the settings page makes it. */
    private PrefStateCallback callback(LedPatternPref vibrate, LedPatternPref rangeAlert,
                                       RingtonePref ringtone) {
        // The callback holds only weak references, so callers keep the preferences in locals for
        // as long as the callback must reach them.
        PrefStateCallback callback = new PrefStateCallback(app);
        callback.vibratePref = new WeakReference<>(vibrate);
        callback.rangeAlertPref = new WeakReference<>(rangeAlert);
        callback.ringtonePref = new WeakReference<>(ringtone);
        callback.deviceAddress = ADDRESS;
        return callback;
    }

    /** Taps the preference's row, as a finger on the settings list. */
    private static void tap(ListView list, Preference pref) {
        // The row is found by identity in the adapter, not by a fixed index; a preference that is
        // not listed fails the test.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == pref) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(pref.getKey() + " not listed");
    }

    /** Presses a button of the reset dialog. */
    private static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** The stand-in's own record of an LED pattern or a tone (it has no getter for these). */
    private Object standIn(String field, int key) {
        try {
            // The maps are private fields of HeadsetStandIn read by reflection; the read holds
            // rig.headset's monitor so it is ordered with any writes made under that lock.
            Field f = HeadsetStandIn.class.getDeclaredField(field);
            f.setAccessible(true);
            synchronized (rig.headset) {
                return ((Map<?, ?>) f.get(rig.headset)).get(key);
            }
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails the test instead of returning null.
            throw new AssertionError(e);
        }
    }
}
