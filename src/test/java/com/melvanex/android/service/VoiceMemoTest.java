/*
 * Drives the voice memo flow through the app's real services under Robolectric. The rig's headset
 * sends a user action, the app asks ScoService for Bluetooth SCO, and once a faked SCO audio
 * broadcast reports the link up, RecService reads a shadowed AudioRecord into a WAV file named in
 * the shared preferences. Progress is followed through preference keys, the tones sent to the
 * headset, toasts and started services. The helpers must run in order: open before any user
 * action, and recordOnceScoConnects before stop. endProcess then ends a running RecService and
 * clears the audio source after each test.
 */
package com.melvanex.android.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.velnenor.hostapp.sbh70.R;
import com.velnenor.hostapp.sbh70.internal.HeadsetService;
import com.velnenor.hostapp.sbh70.internal.PermitActivity;

import host.AndroidHost;
import host.HeadsetRig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

/** Voice memos: the headset's button records the microphone over Bluetooth SCO into a WAV file. */
@RunWith(RobolectricTestRunner.class)
public class VoiceMemoTest {
    /**
     * Holds the package name of the app that asked for SCO, for as long as that request is open.
     */
    private static final String OPENING = "com.melvanex.android.prefs.SCO_OPENING";
    private static final String FILE = "com.melvanex.android.prefs.SCO_RECORD_FILE";
    /**
     * The retry count: 0 on the first attempt, and gone once SCO is given up.
     */
    private static final String RETRY = "com.melvanex.android.prefs.SCO_RETRY";
    private static final String RECORDING = "com.velnenor.hostapp.sbh70.prefs.SCO_RECORDING";
    private static final int CONNECTED = AudioManager.SCO_AUDIO_STATE_CONNECTED;
    private static final int CONNECTING = AudioManager.SCO_AUDIO_STATE_CONNECTING;
    private static final int DISCONNECTED = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;

    /** What the microphone gave: 16-bit little-endian samples counting up, or nothing yet. */
    private final ByteArrayOutputStream given = new ByteArrayOutputStream();
    private HeadsetRig rig;
    private AndroidHost host;
    private Application app;
    private SharedPreferences prefs;
    private AudioManager audio;

    @Test
    public void theButtonRecordsAMemoAndTheNextActionStopsIt() throws Exception {
        open(true);
        shadowOf(app).grantPermissions(PermitActivity.PERMISSIONS);
        // 24768 is the action that starts a memo; the assertion requires the headset to accept
        // sending it.
        assertTrue(rig.headset.userAction(24768));
        recordOnceScoConnects();
        assertEquals(app.getString(R.string.lifelog_recording), ShadowToast.getTextOfLatestToast());
        assertTrue(audio.isBluetoothScoOn());
        // More than 8000 bytes is over 4000 16-bit samples, half a second at 8000 Hz.
        assertTrue(host.await(() -> given.size() > 8000, 20000));
        File wav = stop();
        byte[] samples = samples(wav);
        assertTrue(samples.length > 0);
        // The file must hold exactly the bytes the source gave, so no read may be lost or added
        // between the first read and the stop.
        assertArrayEquals(given.toByteArray(), samples);
        assertEquals(app.getString(R.string.lifelog_recorded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutPermissionsPermitActivityAsksAndGrantingThemRecords() throws Exception {
        open(true);
        assertTrue(rig.headset.userAction(24768));
        // Without the permissions the headset gets tone 14 and PermitActivity is started instead,
        // and no recording begins.
        assertTrue(host.await(() -> rig.headset.lastTone() == 14
                && shadowOf(app).peekNextStartedActivity() != null, 20000));
        assertFalse(prefs.contains(RECORDING));
        Intent permit = shadowOf(app).getNextStartedActivity();
        assertEquals(PermitActivity.class.getName(), permit.getComponent().getClassName());

        PermitActivity activity = Robolectric.buildActivity(PermitActivity.class, permit).setup().get();
        assertArrayEquals(PermitActivity.PERMISSIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(PermitActivity.PERMISSIONS);
        // All four results are 0, which is PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(0, PermitActivity.PERMISSIONS, new int[4]);
        assertTrue(activity.isFinishing());
        recordOnceScoConnects();
        assertTrue(prefs.getBoolean(RECORDING, false));
    }

    @Test
    public void scoThatDropsWhileConnectingIsRetriedAtMostThreeTimes() throws Exception {
        host = new AndroidHost();
        app = host.app;
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Starts ScoService straight away with a file name, with no headset involved.
        ScoService.record(app, "retried.wav", null);
        // Each round handles the pending intent, then reports SCO dropping from connecting; the
        // retry count read before the drop is attempt - 1, so 0 on the first round.
        for (int attempt = 1; attempt <= 3; attempt++) {
            runSco();
            assertEquals(attempt - 1, prefs.getInt(RETRY, -1));
            assertEquals("retried.wav", prefs.getString(FILE, null));
            sco(DISCONNECTED, CONNECTING);
            shadowOf(Looper.getMainLooper()).idle();
            // The first two drops ask for recording again; the third gives up with SCO_CLOSED.
            assertEquals(attempt < 3 ? "com.melvanex.android.action.SCO_RECORDING"
                            : "com.melvanex.android.action.SCO_CLOSED",
                    shadowOf(app).peekNextStartedService().getAction());
        }
        // Handling SCO_CLOSED removes all three keys and stops the service from within.
        runSco();
        assertFalse(prefs.contains(OPENING) || prefs.contains(FILE) || prefs.contains(RETRY));
        assertTrue(shadowOf(host.services.get(ScoService.class.getName()).get()).isStoppedBySelf());
    }

    @Test
    public void aStopBeforeAnyAudioLeavesAValidEmptyWav() throws Exception {
        // With false the source gives no samples, so the file gets only its header.
        open(false);
        shadowOf(app).grantPermissions(PermitActivity.PERMISSIONS);
        assertTrue(rig.headset.userAction(24768));
        recordOnceScoConnects();
        // No samples still leaves a full 44-byte header, whose sizes are 36 + 0 and 0.
        assertEquals(0, samples(stop()).length);
        // Turned on from the settings while the link is open, recording starts again.
        HeadsetService.updateScoRecording(prefs, HeadsetRig.ADDRESS);
        recordOnceScoConnects();
    }

    /** The app's process ends with the test: a recording still running stops with its service. */
    @After
    public void endProcess() {
        if (host != null && host.services.containsKey(RecService.class.getName())) {
            host.services.get(RecService.class.getName()).destroy();
        }
        // The AudioRecord source is static shadow state, so it is cleared to keep this test's
        // microphone out of the next one.
        ShadowAudioRecord.clearSource();
    }

    /** The headset beside the app, its link opened as the app opens it. */
    private void open(boolean sound) throws Exception {
        rig = new HeadsetRig("SBH70");
        host = rig.host;
        app = host.app;
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        audio = app.getSystemService(AudioManager.class);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Kept between reads, so the samples keep counting up across calls.
            private short sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(5); // a microphone gives its samples in time
                } catch (InterruptedException e) {
                    // An interrupted read reports no bytes.
                    return 0;
                }
                if (!sound) {
                    return 0;
                }
                // Rounding size down to even keeps every sample whole: a size of 101 becomes 100.
                size &= ~1;
                for (int i = offset; i < offset + size; i += 2, sample++) {
                    // Low byte first, matching the little-endian samples the WAV holds.
                    data[i] = (byte) sample;
                    data[i + 1] = (byte) (sample >> 8);
                }
                // The recording thread writes given while the test thread reads it, so writes hold
                // the same lock.
                synchronized (given) {
                    given.write(data, offset, size);
                }
                return size;
            }
        });
        app.startService(HeadsetService.createOpenIntent(app, HeadsetRig.ADDRESS));
        // Waits until user actions (type 11) are subscribed on the headset, as nothing before that
        // reaches the app.
        assertTrue(host.await(() -> rig.headset.subscribedEvents().contains(11), 20000));
    }

    /** Once ScoService has asked for SCO, the system reports SCO audio up: RecService records. */
    private void recordOnceScoConnects() throws Exception {
        assertTrue(host.await(() -> app.getPackageName().equals(prefs.getString(OPENING, null)), 20000));
        // SCO goes from connecting to connected, which is what lets RecService start reading.
        sco(CONNECTED, CONNECTING);
        // The wait ends once the headset has been sent tone 0x37.
        assertTrue(host.await(() -> rig.headset.lastTone() == 0x37, 20000));
    }

    /** Another user action stops the recording; returns the file RecordingReceiver named. */
    private File stop() throws Exception {
        // The name is read before the stop, because closing SCO removes that key, as the retry
        // test shows.
        File wav = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                prefs.getString(FILE, null));
        // 24723 reaches the app only while RecordingReceiver has it subscribed (the app filters them).
        assertTrue(rig.headset.userAction(24723));
        ScoService[] sco = {(ScoService) host.services.get(ScoService.class.getName()).get()};
        // The stop is complete only when tone 0x38 has been sent, ScoService has stopped itself
        // and RecService is gone.
        assertTrue(host.await(() -> rig.headset.lastTone() == 0x38 && shadowOf(sco[0]).isStoppedBySelf()
                && !host.services.containsKey(RecService.class.getName()), 20000));
        assertFalse(prefs.contains(RECORDING) || prefs.contains(OPENING) || audio.isBluetoothScoOn());
        return wav;
    }

    /** Checks the WAV header (16-bit mono PCM at 8000 Hz, its sizes) and returns the samples. */
    private static byte[] samples(File wav) throws Exception {
        byte[] bytes = Files.readAllBytes(wav.toPath());
        // Everything past the 44-byte header is sample data.
        int size = bytes.length - 44;
        // The expected header, field by field: RIFF size 36 plus the data, an fmt chunk of 16, PCM
        // format 1, one channel, 8000 Hz, 16000 bytes a second, blocks of 2 bytes and 16 bits per
        // sample.
        byte[] header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(size).array();
        assertArrayEquals(header, Arrays.copyOf(bytes, 44));
        return Arrays.copyOfRange(bytes, 44, bytes.length);
    }

    /** The system's SCO audio state broadcast. */
    private void sco(int state, int previous) {
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, previous));
    }

    /** Hands ScoService its intents and waits until its thread has handled them. */
    private void runSco() throws Exception {
        host.runServices();
        // handler is private to ScoService; reflection reaches it so its own looper can be idled,
        // and the intents are handled before the assertions run.
        Field handler = ScoService.class.getDeclaredField("handler");
        handler.setAccessible(true);
        Object service = host.services.get(ScoService.class.getName()).get();
        shadowOf(((Handler) handler.get(service)).getLooper()).idle();
    }
}
