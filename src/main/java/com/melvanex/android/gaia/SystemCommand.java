/*
 * Builds the system-group command packets by writing the command's low byte and up to two argument
 * bytes into the shared HEADER array, then passing a prefix of it to buildPacket. processPacket
 * reads nothing from the reply and only returns the command id, and handleEvent accepts the listed
 * system commands. Only volume change, LED, reset, power off, play tone and alert event produce a
 * packet; other commands return null.
 */
package com.melvanex.android.gaia;

import com.melvanex.android.core.CoreStatus;

final class SystemCommand extends GaiaPacket {
    /**
     * This array is static and rewritten in place by every buildMessage, so all instances share
     * it. Bytes 4 and 5 keep whatever an earlier call wrote until overwritten.
     */
    private static final byte[] HEADER = new byte[]{0, 10, 2, 0, 0, 0};

    SystemCommand() {
    }

    @Override
    protected final int processPacket(CoreStatus status, byte[] response) {
        return this.getCommandId();
    }

    @Override
    protected final boolean handleEvent(long command, byte code) {
        return !super.handleEvent(command, code) ? false :
                this.findCommand(new int[]{GaiaClient.ACTION_CHANGE_VOLUME, GaiaClient.ACTION_RESET_DEVICE,
                        GaiaClient.ACTION_POWER_OFF, GaiaClient.ACTION_SET_VOLUME_ORIENTATION,
                        GaiaClient.ACTION_GET_VOLUME_ORIENTATION, GaiaClient.ACTION_SET_LED,
                        GaiaClient.ACTION_GET_LED, GaiaClient.ACTION_PLAY_TONE,
                        GaiaClient.ACTION_SET_VOICE_PROMPT, GaiaClient.ACTION_GET_VOICE_PROMPT, GaiaClient.ACTION_CHANGE_TTS_LANGUAGE,
                        GaiaClient.ACTION_ALERT_LEDS, GaiaClient.ACTION_ALERT_TONE, GaiaClient.ACTION_ALERT_EVENT,
                        GaiaClient.ACTION_ALERT_VOICE, GaiaClient.ACTION_SET_TTS_LANGUAGE, GaiaClient.ACTION_GET_TTS_LANGUAGE,
                        GaiaClient.ACTION_SET_SPEECH_RECOGNITION, GaiaClient.ACTION_GET_SPEECH_RECOGNITION,
                        GaiaClient.ACTION_START_SPEECH_RECOGNITION, GaiaClient.ACTION_SWITCH_EQ, GaiaClient.ACTION_TOGGLE_BASS_BOOST,
                        GaiaClient.ACTION_TOGGLE_3D_ENHANCEMENT, GaiaClient.ACTION_SET_USER_EQ, GaiaClient.ACTION_GET_USER_EQ,
                        GaiaClient.ACTION_SET_USER_EQ_GROUP, GaiaClient.ACTION_GET_USER_EQ_GROUP,
                        GaiaClient.ACTION_ENTER_PAIRING_MODE}) != Integer.MIN_VALUE;
    }

    @Override
    protected final byte[] buildMessage(int command, CoreStatus status, Object... args) {
        byte[] data;
        boolean apiV2;
        short value;
        // Only the command's low 8 bits are kept, in byte 3.
        HEADER[3] = (byte) command;
        switch (command) {
            case GaiaClient.ACTION_CHANGE_VOLUME:
            case GaiaClient.ACTION_SET_LED:
                // The Boolean argument becomes one byte, 1 or 0, and the packet length of 5 covers
                // it.
                HEADER[4] = (byte) ((Boolean) args[0] ? 1 : 0);
                data = buildPacket(HEADER, 5, true);
                break;
            case GaiaClient.ACTION_RESET_DEVICE:
            case GaiaClient.ACTION_POWER_OFF:
                // Reset and power off send no argument, so only the first four bytes are used.
                data = buildPacket(HEADER, 4, true);
                break;
            case GaiaClient.ACTION_PLAY_TONE:
                HEADER[4] = (Byte) args[0];
                data = buildPacket(HEADER, 5, true);
                break;
            case GaiaClient.ACTION_ALERT_EVENT:
                value = (Short) args[0];
                // API 2 sends the event's low byte alone, with length 5; otherwise both bytes go
                // big-endian, with length 6. For value 24614 the longer form sends 96 then 38, and
                // API 2 sends 38.
                apiV2 = ((GaiaStatus) status).getApiVersion() == 65792;
                if (apiV2) {
                    HEADER[4] = (byte) (value & 255);
                } else {
                    HEADER[4] = (byte) (value >> 8 & 255);
                    HEADER[5] = (byte) (value & 255);
                }

                data = buildPacket(HEADER, apiV2 ? 5 : 6, true);
                break;
            default:
                data = null;
        }

        return data;
    }
}
