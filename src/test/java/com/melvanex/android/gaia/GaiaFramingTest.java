/*
 * Feeds hand-built headset frames to GaiaClient.onData in single buffers, as one read of the
 * reader thread would. It checks which frames were applied through the battery voltage and api
 * version they leave in GaiaStatus. frame builds each frame with the checksum GaiaClient.checksum
 * gives. read joins frames into a 255-byte buffer and passes the valid length separately. setUp
 * gives the client a new GaiaStatus, so every value starts at zero.
 */
package com.melvanex.android.gaia;

import static org.junit.Assert.assertEquals;

import host.AndroidHost;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The framing faults the link meets, fed to GaiaClient.onData as the reader thread feeds it. */
@RunWith(RobolectricTestRunner.class)
public class GaiaFramingTest {
    private GaiaClient client;

    @Before
    public void setUp() {
        new AndroidHost();
        client = GaiaClient.getInstance("00:11:22:33:44:66");
        // The client is one object per address and keeps what earlier tests dispatched, so each
        // test needs its own status.
        client.setStatus(new GaiaStatus());
    }

    /** A headset frame: 0xFF, 1, flags 1, length, vendor 0x000A, command, payload, checksum. */
    private static byte[] frame(int command, int... payload) {
        // Nine bytes besides the payload: eight of header and command, then the checksum.
        byte[] f = new byte[9 + payload.length];
        f[0] = -1;
        f[1] = 1;
        f[2] = 1;
        // Only the payload length is stored, and in one byte, so a payload over 255 bytes would
        // wrap; these tests use at most four.
        f[3] = (byte) payload.length;
        // f[4] stays 0, so the vendor bytes read 0x000A.
        f[5] = 0x0A;
        f[6] = (byte) (command >> 8);
        f[7] = (byte) command;
        for (int i = 0; i < payload.length; i++) {
            f[8 + i] = (byte) payload[i];
        }
        // The checksum covers every byte before it, the preamble included.
        f[f.length - 1] = GaiaClient.checksum(f, 0, f.length - 1);
        return f;
    }

    /** One read of the reader thread: the bytes in its 255-byte buffer. */
    private void read(byte[]... frames) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte[] f : frames) {
            bytes.write(f, 0, f.length);
        }
        // Padding to 255 bytes leaves zeros after the data; onData is told only bytes.size() of
        // them are valid.
        client.onData(Arrays.copyOf(bytes.toByteArray(), 255), bytes.size());
    }

    private short voltage() {
        return client.getStatus().getBatteryVoltage();
    }

    private int apiVersion() {
        return client.getStatus().getApiVersion();
    }

    @Test
    public void aBadChecksumDropsOnlyItsFrameAndAChecksumOf0xFFIsNoMarker() {
        byte[] bad = frame(0x8302, 0, 0x0B, 0xB8);
        // The checksum is overwritten with 0xFF, making it wrong. The version frame after it in
        // the same read is still applied, so a bad frame costs only itself.
        bad[bad.length - 1] = -1;
        read(bad, frame(0x8300, 0, 1, 2, 3));
        assertEquals(0, voltage());
        // The three bytes after status 0, namely 1, 2 and 3, are packed high byte first into
        // 0x010203.
        assertEquals(0x010203, apiVersion());

        // 3975 mV makes the battery acknowledgement's own checksum 0xFF.
        byte[] good = frame(0x8302, 0, 0x0F, 0x87);
        assertEquals(-1, good[good.length - 1]);
        // Here the 0xFF is the right checksum, and the frame after it is still read, so that byte
        // is not taken as the start of the next frame.
        read(good, frame(0x8300, 0, 4, 5, 6));
        assertEquals(3975, voltage());
        assertEquals(0x040506, apiVersion());
    }

    @Test
    public void framesCutShortOrWithAWrongPreambleAreDropped() {
        byte[] battery = frame(0x8302, 0, 0x0E, 0x10);
        // The header cut short, then the payload: the buffer still holds the rest, past the read.
        client.onData(Arrays.copyOf(battery, 3), 3);
        // The buffer holds the whole frame, but the length given stops two bytes short, so the
        // frame is incomplete and nothing is applied.
        client.onData(Arrays.copyOf(battery, 255), battery.length - 2);
        assertEquals(0, voltage());
        // The rest of that frame starts the next read; the whole frame after it is dispatched.
        read(Arrays.copyOfRange(battery, battery.length - 2, battery.length), frame(0x8300, 0, 1, 2, 3));
        assertEquals(0, voltage());
        assertEquals(0x010203, apiVersion());

        byte[] wrong = frame(0x8302, 0, 0x0E, 0x10);
        // With byte 1 changed from 1 to 2 the preamble no longer matches, and the whole frame is
        // dropped.
        wrong[1] = 2;
        read(wrong);
        assertEquals(0, voltage());
        // The same frame unaltered is applied: 0x0E10 is 3600 millivolts.
        read(battery);
        assertEquals(3600, voltage());
    }

    @Test
    public void anAcknowledgementWithANonZeroStatusIsNotApplied() {
        // Both checksums are right, but a status of 1 and of 5 keeps either reply from being
        // applied.
        read(frame(0x8302, 1, 0x0F, 0xA0), frame(0x8300, 5, 1, 2, 3));
        assertEquals(0, voltage());
        assertEquals(0, apiVersion());
        // The same battery payload with status 0 applies: 0x0FA0 is 4000.
        read(frame(0x8302, 0, 0x0F, 0xA0));
        assertEquals(4000, voltage());
    }
}
