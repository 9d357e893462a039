/*
 * A plain stand-in for the headset on the far side of the RFCOMM link, used by the start and by the
 * tests. It reads the app's frames from one stream and writes the headset's frames to the other:
 *
 *   0xFF, 1, flags, payload length, vendor 0x000A (2 bytes), command (2 bytes), payload,
 *   and when flags is 1 a checksum byte, the XOR of every byte before it.
 *
 * The app's ids are the vendor above the 16-bit command (656128 is 0x000A0300). Every command gets
 * an acknowledgement, command | 0x8000 with status 0 and then the values asked for, computed from
 * the state below; SET commands change that state. Events (command 0x4003: type, data) go out only
 * for the types the app has registered (0x4001) and not cancelled (0x4002). Under API version
 * 0x010100 ids travel in the shorter layout: an LED id as group and low byte, a tone event as its
 * low byte; otherwise as three and two bytes.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class HeadsetStandIn {
    private final InputStream in;
    private final OutputStream out;

    // The headset's state. LED patterns (14-byte blocks) and tones are keyed by their ids as they
    // travel in this API version's layout (see key).
    private final int apiVersion;
    private final int applicationVersion = 0x00010203;
    private final byte[] moduleId = {0x12, 0x34, 0x56, 0x78};
    private int millivolts = 3900;
    private boolean charger;
    private final byte[] volumes = {8, 10, 12};
    private final Map<Integer, byte[]> leds = new HashMap<>();
    private final Map<Integer, Byte> tones = new HashMap<>();
    private final Set<Integer> subscribed = new TreeSet<>();
    private final Map<Integer, int[]> thresholds = new HashMap<>();
    private int lastTone = -1;

    public HeadsetStandIn(InputStream fromApp, OutputStream toApp) {
        this(fromApp, toApp, 0x010100);
    }

    public HeadsetStandIn(InputStream fromApp, OutputStream toApp, int apiVersion) {
        in = fromApp;
        out = toApp;
        this.apiVersion = apiVersion;
        // The settings the app reads: incoming call (vibration on: colour 4), range alert (on:
        // 100 ms) with its tone 81, and the ring tone.
        leds.put(key(0x10005), new byte[] {0, 100, 0, 100, 0, 0, 0, 0, 100, 100, 0, 0, 1, 4});
        leds.put(key(0x2607A), new byte[] {0, 100, 0, 100, 0, 0, 0, 0, 100, 100, 0, 0, 1, 2});
        tones.put(key(0x607A), (byte) 81);
        tones.put(key(0xFF), (byte) 12);
    }

    /** Serves on a daemon thread until the app's stream ends. */
    public HeadsetStandIn start() {
        Thread thread = new Thread(() -> {
            try {
                while (serveOne()) {
                }
            } catch (IOException e) {
            }
        }, "HeadsetStandIn");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    /** Reads one frame and answers it; a damaged frame is dropped. False at the end of the stream. */
    public boolean serveOne() throws IOException {
        int b;
        while ((b = next()) != 0xFF) {
            if (b < 0) return false;
        }
        int version = next(), flags = next(), length = next();
        if ((version | flags | length) < 0) return false;
        if (version != 1) return true;
        byte[] f = new byte[8 + length + (flags == 1 ? 1 : 0)];
        f[0] = -1;
        f[1] = 1;
        f[2] = (byte) flags;
        f[3] = (byte) length;
        for (int i = 4; i < f.length; i++) {
            if ((b = next()) < 0) return false;
            f[i] = (byte) b;
        }
        if (flags == 1 && checksum(f, f.length - 1) != f[f.length - 1]) return true;
        int command = (f[6] & 0xFF) << 8 | f[7] & 0xFF;
        byte[] values = answer(command, Arrays.copyOfRange(f, 8, 8 + length));
        send(frame(command | 0x8000, cat(new byte[1], values), flags == 1));
        return true;
    }

    /** Sets the reading; crossing a registered low (3) or high (4) threshold raises that event. */
    public synchronized void setBatteryMillivolts(int mv) {
        int old = millivolts;
        millivolts = mv;
        if (crossed(3, old, mv)) event(3, mv >> 8, mv);
        if (crossed(4, old, mv)) event(4, mv >> 8, mv);
    }

    /** Connects or disconnects the charger; returns whether the event (9) went out. */
    public synchronized boolean setCharger(boolean connected) {
        charger = connected;
        return event(9, charger ? 1 : 0);
    }

    /** Presses a button, e.g. 24768; returns whether the event (11) went out. */
    public synchronized boolean userAction(int action) {
        return event(11, action >> 8, action);
    }

    /** The millivolt values last registered with event type 3 or 4, or null. */
    public synchronized int[] thresholds(int type) {
        int[] values = thresholds.get(type);
        return values == null ? null : values.clone();
    }

    public synchronized Set<Integer> subscribedEvents() {
        return new TreeSet<>(subscribed);
    }

    /** The tone last played (command 0x0209), or -1. */
    public synchronized int lastTone() {
        return lastTone;
    }

    // The values that follow status 0 in the acknowledgement of command, after applying it.
    private synchronized byte[] answer(int command, byte[] p) {
        boolean shorter = apiVersion == 0x010100;
        int n = shorter ? 2 : 3, t = shorter ? 1 : 2;
        switch (command) {
            case 0x0300: return be(apiVersion, 3);
            case 0x0302: return be(millivolts, 2);
            case 0x0303: return moduleId.clone();
            case 0x0304: return be(applicationVersion, 4);
            case 0x0101: leds.put(id(p, 0, n), Arrays.copyOfRange(p, n, n + 14)); break;
            case 0x0181: return cat(Arrays.copyOf(p, n), leds.getOrDefault(id(p, 0, n), new byte[14]));
            case 0x0102: tones.put(id(p, 0, t), p[t]); break;
            case 0x0182: return cat(Arrays.copyOf(p, t), new byte[] {tones.getOrDefault(id(p, 0, t), (byte) 0)});
            case 0x0103: System.arraycopy(p, 0, volumes, 0, 3); break;
            case 0x0183: return volumes.clone();
            case 0x0209: lastTone = p[0] & 0xFF; break;
            case 0x4001:
                subscribed.add((int) p[0]);
                if (p[0] == 3 || p[0] == 4) {
                    int[] values = new int[(p.length - 1) / 2];
                    for (int i = 0; i < values.length; i++) values[i] = id(p, 1 + 2 * i, 2);
                    thresholds.put((int) p[0], values);
                }
                break;
            case 0x4002:
                subscribed.remove((int) p[0]);
                thresholds.remove((int) p[0]);
                break;
        }
        return new byte[0];
    }

    // A state key from an app id (group << 16 | 16-bit id) in this version's layout.
    private int key(int id) {
        return apiVersion == 0x010100 ? id >> 16 << 8 | id & 0xFF : id;
    }

    private boolean crossed(int type, int from, int to) {
        for (int t : thresholds.getOrDefault(type, new int[0])) {
            if (type == 3 ? from > t && to <= t : from < t && to >= t) return true;
        }
        return false;
    }

    // Sends event type with data when the app has registered that type (called holding the lock).
    private boolean event(int type, int... data) {
        if (!subscribed.contains(type)) return false;
        byte[] payload = new byte[1 + data.length];
        payload[0] = (byte) type;
        for (int i = 0; i < data.length; i++) payload[i + 1] = (byte) data[i];
        send(frame(0x4003, payload, true));
        return true;
    }

    private void send(byte[] frame) {
        synchronized (out) {
            try {
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                // the app has closed its end
            }
        }
    }

    // The next byte from the app, or -1 at the end. A pipe throws "Write end dead" or "Pipe broken"
    // while the app thread that wrote last has ended, though the link is open: wait for more then.
    // A pipe's blocking read wakes only once a second unless the writer flushes (the app does
    // not), so available() is polled first; the blocking read after a second idle sees the end.
    private int next() throws IOException {
        for (int idle = 0; ; idle++) {
            try {
                if (in.available() > 0 || idle >= 200) return in.read();
            } catch (IOException e) {
                if (!"Write end dead".equals(e.getMessage()) && !"Pipe broken".equals(e.getMessage())) throw e;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return -1;
            }
        }
    }

    private static byte[] frame(int command, byte[] payload, boolean check) {
        byte[] f = new byte[8 + payload.length + (check ? 1 : 0)];
        f[0] = -1;
        f[1] = 1;
        f[2] = (byte) (check ? 1 : 0);
        f[3] = (byte) payload.length;
        f[4] = 0;
        f[5] = 0x0A;
        f[6] = (byte) (command >> 8);
        f[7] = (byte) command;
        System.arraycopy(payload, 0, f, 8, payload.length);
        if (check) f[f.length - 1] = checksum(f, f.length - 1);
        return f;
    }

    private static byte checksum(byte[] f, int end) {
        byte x = 0;
        for (int i = 0; i < end; i++) x ^= f[i];
        return x;
    }

    private static byte[] be(int value, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (value >> 8 * (n - 1 - i));
        return b;
    }

    private static int id(byte[] p, int from, int n) {
        int v = 0;
        for (int i = from; i < from + n; i++) v = v << 8 | p[i] & 0xFF;
        return v;
    }

    private static byte[] cat(byte[] a, byte[] b) {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        s.write(a, 0, a.length);
        s.write(b, 0, b.length);
        return s.toByteArray();
    }
}
