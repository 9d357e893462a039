/*
 * Turns a stream of bytes from one device address into framed commands and hands each one to a
 * handler chosen by the command's group byte. onData finds each frame by its start marker and
 * checks the preamble and length, plus an XOR checksum for version-1 frames. It then reads the
 * 32-bit command id and copies the payload before dispatch. findHandler creates an AudioCommand,
 * SystemCommand, GaiaEventSubscription or GaiaVendorInfo the first time a group is seen and
 * registers it for reuse. Each client owns the GaiaStatus set in its constructor, which the
 * handlers read and update.
 */
package com.melvanex.android.gaia;

import com.melvanex.android.core.CoreClient;
import com.melvanex.android.core.CoreProtocol;
import com.melvanex.android.core.CoreManager;
import com.melvanex.android.core.CoreStatus;
import com.melvanex.android.core.CoreUtil;

public final class GaiaClient extends CoreClient {
    /**
     * Action ids passed to buildMessage and matched in handleEvent; findHandler routes each one by
     * its bits 8 to 15.
     */
    public static final int ACTION_ALERT_EVENT = 655888;
    public static final int ACTION_ALERT_LEDS = 655885;
    public static final int ACTION_ALERT_TONE = 655886;
    public static final int ACTION_ALERT_VOICE = 655889;
    public static final int ACTION_CANCEL_NOTIFICATION = 671746;
    public static final int ACTION_CHANGE_TTS_LANGUAGE = 655883;
    public static final int ACTION_CHANGE_VOLUME = 655873;
    public static final int ACTION_ENTER_PAIRING_MODE = 655901;
    public static final int ACTION_EVENT_NOTIFICATION = 671747;
    public static final int ACTION_GET_API_VERSION = 656128;
    public static final int ACTION_GET_APPLICATION_VERSION = 656132;
    public static final int ACTION_GET_AUDIO_GAIN_CONFIGURATION = 655754;
    public static final int ACTION_GET_BATTERY_LEVEL = 656130;
    public static final int ACTION_GET_DEFAULT_VOLUME = 655747;
    public static final int ACTION_GET_LED = 656007;
    public static final int ACTION_GET_LED_CONFIGURATION = 655745;
    public static final int ACTION_GET_MODULE_ID = 656131;
    public static final int ACTION_GET_NOTIFICATION = 671873;
    public static final int ACTION_GET_SIGNAL_STRENGTH = 656129;
    public static final int ACTION_GET_SPEECH_RECOGNITION = 656012;
    public static final int ACTION_GET_TIMER_CONFIGURATION = 655753;
    public static final int ACTION_GET_TONE_CONFIGURATION = 655746;
    public static final int ACTION_GET_TTS_LANGUAGE = 656018;
    public static final int ACTION_GET_USER_EQ = 656026;
    public static final int ACTION_GET_USER_EQ_GROUP = 656027;
    public static final int ACTION_GET_USER_TONE_CONFIGURATION = 655758;
    public static final int ACTION_GET_VOICE_PROMPT = 656010;
    public static final int ACTION_GET_VOLUME_ORIENTATION = 656005;
    public static final int ACTION_PLAY_TONE = 655881;
    public static final int ACTION_POWER_OFF = 655876;
    public static final int ACTION_REGISTER_NOTIFICATION = 671745;
    public static final int ACTION_RESET_DEVICE = 655874;
    public static final int ACTION_SET_AUDIO_GAIN_CONFIGURATION = 655626;
    public static final int ACTION_SET_DEFAULT_VOLUME = 655619;
    public static final int ACTION_SET_LED = 655879;
    public static final int ACTION_SET_LED_CONFIGURATION = 655617;
    public static final int ACTION_SET_SPEECH_RECOGNITION = 655884;
    public static final int ACTION_SET_TIMER_CONFIGURATION = 655625;
    public static final int ACTION_SET_TONE_CONFIGURATION = 655618;
    public static final int ACTION_SET_TTS_LANGUAGE = 655890;
    public static final int ACTION_SET_USER_EQ = 655898;
    public static final int ACTION_SET_USER_EQ_GROUP = 655899;
    public static final int ACTION_SET_USER_TONE_CONFIGURATION = 655630;
    public static final int ACTION_SET_VOICE_PROMPT = 655882;
    public static final int ACTION_SET_VOLUME_ORIENTATION = 655877;
    public static final int ACTION_START_SPEECH_RECOGNITION = 655891;
    public static final int ACTION_SWITCH_EQ = 655895;
    public static final int ACTION_TOGGLE_3D_ENHANCEMENT = 655897;
    public static final int ACTION_TOGGLE_BASS_BOOST = 655896;
    /**
     * The key getInstance looked up last; each client's own key, from getKey, is its address
     * followed by the simple class name.
     */
    private static String cachedKey;
    /**
     * The simple class name, appended to the address to form the client key.
     */
    private static final String TAG = GaiaClient.class.getSimpleName();

    private GaiaClient(CharSequence address) {
        super(address);
        this.setStatus(new GaiaStatus());
    }

    /**
     * XOR of every byte in [start, end), masked to 8 bits: bytes 0x01, 0x02 and 0x03 give 0x00,
     * and an empty range gives 0.
     */
    static byte checksum(byte[] data, int start, int end) {
        char check = 0;

        for(int i = start; i < end; ++i) {
            check = (char)(check ^ data[i] & 255);
        }

        return (byte)(check & 255);
    }

    // Big-endian 32-bit value; the top bit of the third byte is carried as the sign bit.
    private static long readInt32(byte[] data, int index) {
        // If the array ends before all four bytes, the error is reported and whatever was built so
        // far is returned; the result is -1 only when even the first two bytes are missing.
        long parsed = -1L;

        try {
            parsed = (long)(data[index++] & 255) << 8 |
                    (long)(data[index++] & 255);
            parsed = (parsed << 8) | (long)((data[index] & 0x80) << 24);
            parsed = parsed | (long)(data[index++] & 0x7F);
            parsed = (parsed << 8) | (long)(data[index] & 255);
        } catch (ArrayIndexOutOfBoundsException e) {
            Object[] objects = new Object[1];
            objects[0] = CoreUtil.bytesToString(data);
            CoreUtil.reportError();
        }

        return parsed;
    }

    /**
     * Builds the connect packet: byte 0 is left at 0, bytes 1 to 3 are fixed, and the first six
     * bytes that stringToBytes yields for the address follow.
     */
    public static byte[] connect(CharSequence address) {
        byte[] bytes = CoreUtil.stringToBytes(address);
        byte[] payload = new byte[10];
        payload[1] = 10;
        payload[2] = 32;
        payload[3] = 1;
        // Needs at least six bytes from the address, or arraycopy throws. They fill payload[4]
        // through payload[9].
        System.arraycopy(bytes, 0, payload, 4, 6);

        return GaiaPacket.buildPacket(payload, 10, false);
    }

    /**
     * Returns null for a null or empty address. Otherwise it reuses the GaiaClient registered with
     * CoreManager under the address-plus-TAG key, or creates one.
     */
    public static GaiaClient getInstance(CharSequence address) {
        GaiaClient client = null;
        if (address != null && address.length() != 0) {
            // cachedKey is rebuilt only when it does not contain the address, so asking twice for
            // the same address reuses the string.
            if (cachedKey == null || !cachedKey.contains(address)) {
                cachedKey = address + TAG;
            }

            CoreClient current = CoreManager.getClient(cachedKey);
            // An object under the key that is not a GaiaClient is not returned; a new GaiaClient
            // is made instead.
            client = (GaiaClient)(current != null && current instanceof GaiaClient ? current : new GaiaClient(address));
        }

        return client;
    }

    @Override
    protected final CoreProtocol findHandler(long command) {
        // The group is bits 8 to 15 of the command id, and handlers are cached per group.
        byte group = (byte)(command >> 8 & 255L);
        CoreProtocol handler = this.getHandler(group);
        if (handler == null) {
            if (group == 1) {
                handler = new AudioCommand();
            } else if (group == 2) {
                handler = new SystemCommand();
            } else if (group == 64) {
                handler = new GaiaEventSubscription();
            } else if (group == 3) {
                handler = new GaiaVendorInfo();
            }

            // For groups other than 1, 2, 3 and 64 the handler stays null, and that null is
            // registered and returned.
            this.registerHandler(group, handler);
        }

        return handler;
    }

    @Override
    protected final void onData(byte[] data, int length) {
        // i only moves forward, past a marker, the header bytes or a whole frame, so the loop
        // ends.
        for(int i = 0; i < length; ) {
            // skip to the byte following the next 0xFF start marker
            while(i < length && data[i++] != -1) {
                ;
            }

            // Returns when no marker is left or when fewer than the three header bytes remain
            // after it; the remaining bytes are not examined.
            if (i == length || i + 3 > length) {
                return;
            }

            byte preamble = data[i++];
            // A preamble other than 1 ends processing of the whole buffer, not just of this frame.
            if (preamble != 1) {
                CoreUtil.reportError();
                return;
            }

            byte version = data[i++];
            byte payloadLength = data[i++];
            // required is the index just past the frame: the four command bytes, the payload, and
            // one checksum byte for version 1. For a marker at 0, version 1 and length 2, i = 4
            // and required = 4 + 4 + 2 + 1 = 11.
            int required = i + 4 + payloadLength + (version == 1 ? 1 : 0);
            // payloadLength is a signed byte, so lengths of 128 or more read as negative and the
            // frame is not handled; neither is a frame that runs past length. Scanning then
            // resumes after the length byte.
            if (payloadLength >= 0 && length >= required) {
                boolean valid = true;
                if (version == 1) {
                    // the checksum covers the 4 header bytes, the 4 command bytes and the payload
                    int start = i - 4;
                    // In the example above, start = 0 and end = 10, and the checksum byte is
                    // data[10].
                    int end = i + payloadLength + 4;
                    byte check = data[end];
                    byte checksum = checksum(data, start, end);
                    CoreUtil.logDebug();
                    valid = check == checksum;
                }

                // A checksum mismatch skips dispatch; the frame is still stepped over below.
                if (valid) {
                    // The command id is the four bytes i..i+3.
                    long command = readInt32(data, i);
                    i += 4;
                    byte[] body = null;
                    // An empty payload is dispatched as null, not as an empty array.
                    if (payloadLength > 0) {
                        body = new byte[payloadLength];
                        System.arraycopy(data, i, body, 0, body.length);
                    }

                    this.dispatch(command, body);
                }

                // Steps past the whole frame, checksum included, whether or not it was valid.
                i = required;
            }
        }

    }

    @Override
    protected final CharSequence getKey() {
        // Same address-plus-TAG form that getInstance uses to find the client in CoreManager.
        return this.getAddress() + TAG;
    }

    @Override
    public final GaiaStatus getStatus() {
        CoreStatus status = super.getStatus();
        // If the stored status is missing or of another type, a fresh GaiaStatus is returned
        // without being stored, so values written to it are not kept.
        return (GaiaStatus)(status != null && status instanceof GaiaStatus ? status : new GaiaStatus());
    }

    public final void resetUserAction() {
        // Sets userAction to Short.MAX_VALUE, which toString shows as 7FFF.
        this.getStatus().setUserAction(Short.MAX_VALUE);
    }
}
