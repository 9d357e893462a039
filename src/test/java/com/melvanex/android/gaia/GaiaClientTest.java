/*
 * Exercises GaiaClient both end to end and piece by piece under Robolectric. A HeadsetRig puts a
 * simulated headset beside an AndroidHost, so the requests sent by beginSession, send, batch and
 * execute are answered and the answers come back through the registered callbacks. Other tests
 * call buildMessage on the command handlers directly and compare the frames as hex, or feed
 * acknowledgements to dispatch and read the GaiaStatus they change. The Recorder callback marks
 * the thread each update ran on. Each test starts from a new AndroidHost, and the end-to-end test
 * must wait for the opened link before its first request.
 */
package com.melvanex.android.gaia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melvanex.android.core.CoreClient;
import com.melvanex.android.core.CoreManager;
import com.melvanex.android.core.CoreStatus;
import com.melvanex.android.core.CoreUtil;

import host.AndroidHost;
import host.HeadsetRig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GaiaClientTest {

    /** Records the updates it is called with, and whether each came on the main looper. */
    static final class Recorder extends CoreClient.Callback {
        final List<Integer> updates = new ArrayList<>();

        @Override
        protected void onUpdated(int update, CoreStatus status) {
            // An update that ran on any thread but the main looper is stored negated, so a wrong
            // thread shows up as a mismatch in the expected id list rather than passing silently.
            updates.add(Looper.myLooper() == Looper.getMainLooper() ? update : -update);
        }
    }

    /** The id onData reads from an acknowledgement frame (command | 0x8000): type 0x80 above it. */
    private static long ack(int id) {
        // The id sits in the low bits, and the constant's bits above it carry the acknowledgement
        // type. The top bit is set, so the result is a negative long.
        return 0xFFFFFF8000000000L | id;
    }

    private static String hex(byte[] frame) {
        // String.valueOf makes the comparison one of plain strings against the expected uppercase
        // hex.
        return String.valueOf(CoreUtil.bytesToString(frame));
    }

    @Before
    public void freshProcess() {
        // Every test gets a fresh simulated process here, and several build another AndroidHost
        // again at their own start.
        new AndroidHost();
    }

    @Test
    public void framesReachTheHeadsetAndRepliesReachTheCallbacks() throws Exception {
        HeadsetRig rig = new HeadsetRig("SBH70");
        CoreManager.getInstance(rig.host.app);
        GaiaClient client = GaiaClient.getInstance(HeadsetRig.ADDRESS);
        // getInstance keeps one client per address: asking again with the same address returns the
        // same object.
        assertSame(client, GaiaClient.getInstance(HeadsetRig.ADDRESS));
        Recorder recorder = new Recorder();
        // Registered for exactly these four ids, the replies to the requests below; the final list
        // shows they arrive in request order, all on the main looper.
        client.addCallback(recorder, 656128, 656130, 655745, 655746);
        client.beginSession();
        // As the app does, the first request waits for the opened link.
        assertTrue(rig.host.await(client::isOpened, 20000));
        // The api version is asked for first because it decides which id layout the batched
        // requests below use.
        client.send(GaiaClient.ACTION_GET_API_VERSION);
        assertTrue(rig.host.await(() -> recorder.updates.size() == 1, 20000));
        assertEquals(0x010100, client.getStatus().getApiVersion());

        // Under that version the ids travel in the shorter layout; all go out in one write.
        client.batch(GaiaClient.ACTION_GET_BATTERY_LEVEL);
        client.batch(GaiaClient.ACTION_GET_LED_CONFIGURATION, LedPattern.EVENT_A2DP_DISCONNECTED);
        client.batch(GaiaClient.ACTION_GET_TONE_CONFIGURATION, Tone.EVENT_A2DP_DISCONNECTED);
        // execute sends everything batched since the last execute in a single write; the await
        // then needs three more updates, four in all.
        client.execute();
        assertTrue(rig.host.await(() -> recorder.updates.size() == 4, 20000));
        assertEquals(Arrays.asList(656128, 656130, 655745, 655746), recorder.updates);
        GaiaStatus status = client.getStatus();
        assertEquals(3900, status.getBatteryVoltage());
        assertEquals(LedPattern.COLOUR_LED_B, status.getLedPattern(LedPattern.EVENT_A2DP_DISCONNECTED).colour);
        assertEquals(Tone.LOW_BATTERY_TONE, status.getToneEvent(Tone.EVENT_A2DP_DISCONNECTED));
        client.endSession();
    }

    @Test
    public void idsTakeTheShorterLayoutUnderTheNewerApi() {
        new AndroidHost();
        // The connect frame: its four header bytes, then the six address bytes.
        assertEquals("FF010006000A2001001122334455", hex(GaiaClient.connect("001122334455")));
        GaiaStatus status = new GaiaStatus();
        LedPattern pattern = new LedPattern();
        pattern.onDuration = 0x0102;
        pattern.enabled = true;
        pattern.colour = LedPattern.COLOUR_BOTH;
        AudioCommand audio = new AudioCommand();
        SystemCommand system = new SystemCommand();
        int led = LedPattern.EVENT_A2DP_DISCONNECTED;
        short tone = Tone.EVENT_A2DP_DISCONNECTED;
        // A new GaiaStatus reports api version 0, so the ids take the longer layout here; this
        // frame is one byte longer than the one built after the version is raised.
        assertEquals("FF010111000A010102607A0102000000000000000000000104FA",
                hex(audio.buildMessage(GaiaClient.ACTION_SET_LED_CONFIGURATION, status, led, pattern)));
        assertEquals("FF010102000A0210607AFF", hex(system.buildMessage(GaiaClient.ACTION_ALERT_EVENT, status, tone)));

        // Setting the version on the same status is all that switches buildMessage to the shorter
        // layout: the same pattern and tone then give frames one byte shorter.
        status.setApiVersion(0x010100);
        assertEquals("FF010110000A0101027A01020000000000000000000001049B",
                hex(audio.buildMessage(GaiaClient.ACTION_SET_LED_CONFIGURATION, status, led, pattern)));
        assertEquals("FF010101000A02107A9C", hex(system.buildMessage(GaiaClient.ACTION_ALERT_EVENT, status, tone)));
    }

    @Test
    public void userActionRegistrationGoesOutOnceForChargerAndActions() {
        new AndroidHost();
        GaiaStatus status = new GaiaStatus();
        GaiaEventSubscription events = new GaiaEventSubscription();
        // The same GaiaEventSubscription is used throughout, so each build sees the registrations
        // left by the builds before it.
        int add = GaiaClient.ACTION_REGISTER_NOTIFICATION, cancel = GaiaClient.ACTION_CANCEL_NOTIFICATION;
        // Cancelling the charger events before any registration cancels just those.
        assertEquals("FF010101000A400209BF", hex(events.buildMessage(cancel, status, (byte) 9)));
        // Type 9 also registers the user actions (11) that stand for charger changes.
        assertEquals("FF010101000A400109BCFF010101000A40010BBE", hex(events.buildMessage(add, status, (byte) 9)));
        // While type 9 is registered, registering or cancelling user action 11 on its own builds
        // nothing: buildMessage returns null, since those actions come with the charger
        // registration.
        assertNull(events.buildMessage(add, status, (byte) 11, (short) 24768));
        assertNull(events.buildMessage(cancel, status, (byte) 11, (short) 24768));
        // Cancelling type 9 now also cancels the actions registered with it, so two frames are
        // joined in the result, as in the registration above.
        assertEquals("FF010101000A400209BFFF010101000A40020BBD", hex(events.buildMessage(cancel, status, (byte) 9)));
    }

    @Test
    public void repliesInTheOlderLayoutUpdateTheStatus() {
        new AndroidHost();
        // dispatch takes the acknowledged id and the payload directly, so replies are applied with
        // no link open.
        GaiaClient client = GaiaClient.getInstance(HeadsetRig.ADDRESS);
        // An LED reply in the older layout, status byte 0 first; the 100 and 50 in it come back as
        // the pattern's on and off durations.
        client.dispatch(ack(655745), new byte[] {0, 1, 0, 5, 0, 100, 0, 50, 0, 0, 0, 0, 9, 8, 0, 0, 1, 4});
        client.dispatch(ack(655746), new byte[] {0, 0x60, 0x7A, 81});
        client.dispatch(ack(655747), new byte[] {0, 8, 10, 12});
        // The application version reply, whose last three bytes, 1, 0x2A and 3, are each printed
        // as two hex digits and joined by dots.
        client.dispatch(ack(656132), new byte[] {0, 0, 1, 0x2A, 3});
        GaiaStatus status = client.getStatus();
        LedPattern pattern = status.getLedPattern(LedPattern.STATE_INCOMING_CALL_ESTABLISH);
        assertEquals(100, pattern.onDuration);
        assertEquals(50, pattern.offDuration);
        assertEquals(LedPattern.COLOUR_BOTH, pattern.colour);
        assertTrue(pattern.enabled);
        assertEquals(81, status.getToneEvent(Tone.EVENT_A2DP_DISCONNECTED));
        assertEquals(Arrays.asList(8, 10, 12), Arrays.asList((int) status.getToneVolume(),
                (int) status.getVoiceVolume(), (int) status.getMusicVolume()));
        assertEquals("01.2A.03", status.getApplicationVersion());
        // A default volume set sends the other volumes as the headset last reported them.
        AudioCommand audio = (AudioCommand) CoreClient.getHandler((short) 1);
        audio.buildMessage(GaiaClient.ACTION_SET_DEFAULT_VOLUME, status, (byte) 0, (byte) 5);
        // A newer volume reply in between replaces the stored volumes, so the frame below depends
        // only on this reply and the new value, and the earlier build leaves nothing behind.
        client.dispatch(ack(655747), new byte[] {0, 1, 2, 3});
        assertEquals("FF010103000A0103010209FE",
                hex(audio.buildMessage(GaiaClient.ACTION_SET_DEFAULT_VOLUME, status, (byte) 2, (byte) 9)));

        // The newer layout's one-byte ringtone event is folded back to 255.
        client.dispatch(ack(656128), new byte[] {0, 1, 1, 0});
        client.dispatch(ack(655746), new byte[] {0, -1, 12});
        assertEquals(12, status.getToneEvent(Tone.EVENT_RINGTONE));
    }

    @Test
    public void eventsReachOnlyTheCallbacksTheyAreFor() {
        new AndroidHost();
        GaiaClient client = GaiaClient.getInstance(HeadsetRig.ADDRESS);
        Recorder recorder = new Recorder();
        // Only event notifications and battery replies reach this callback, so the version reply
        // below produces no update.
        client.addCallback(recorder, GaiaClient.ACTION_EVENT_NOTIFICATION, GaiaClient.ACTION_GET_BATTERY_LEVEL);
        // Only batched, never executed: action 11 with 24768 counts as asked for, and the events
        // below show what happens to one that is not.
        client.batch(GaiaClient.ACTION_REGISTER_NOTIFICATION, (byte) 11, (short) 24768);
        GaiaStatus status = client.getStatus();

        client.dispatch(GaiaClient.ACTION_EVENT_NOTIFICATION, new byte[] {11, 0x60, (byte) 0xC0});
        assertEquals(24768, status.getUserAction());
        client.dispatch(GaiaClient.ACTION_EVENT_NOTIFICATION, new byte[] {11, 0x60, 0x37});
        // A user action other than the registered 24768 is stored as Short.MAX_VALUE rather than
        // its own value.
        assertEquals(Short.MAX_VALUE, status.getUserAction());
        // A charger event: type 9 sets the charger state from its next byte and is kept as the
        // last event.
        client.dispatch(GaiaClient.ACTION_EVENT_NOTIFICATION, new byte[] {9, 1});
        assertEquals(1, status.getChargerState());
        assertEquals(9, status.getLastEvent());
        // A failed acknowledgement (status 1) changes nothing; an api version reply is not asked for.
        client.dispatch(ack(656130), new byte[] {1, 0x0F, (byte) 0xA0});
        client.dispatch(ack(656128), new byte[] {0, 1, 1, 0});
        assertEquals(0, status.getBatteryVoltage());
        // Updates are posted to the main looper, so it is idled before they are read. Exactly two
        // arrive, both under the event notification id.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(671747, 671747), recorder.updates);
    }

    @Test
    public void repliesFromTheReaderThreadAllReachTheCallback() throws Exception {
        new AndroidHost();
        GaiaClient client = GaiaClient.getInstance(HeadsetRig.ADDRESS);
        Recorder recorder = new Recorder();
        client.addCallback(recorder, GaiaClient.ACTION_GET_BATTERY_LEVEL);
        // Many dispatches from another thread check that none of the updates it posts to the main
        // looper is lost.
        int count = 50000;
        Thread reader = new Thread(() -> {
            for (int i = 0; i < count; i++) {
                client.dispatch(ack(656130), new byte[] {0, 0x0F, (byte) 0xA0});
            }
        });
        reader.start();
        long end = System.currentTimeMillis() + 20000;
        // The main looper is idled while the reader still runs, so posting and draining overlap;
        // the 20 second deadline keeps a lost update from hanging the test.
        while ((reader.isAlive() || recorder.updates.size() < count) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, recorder.updates.size());
    }
}
