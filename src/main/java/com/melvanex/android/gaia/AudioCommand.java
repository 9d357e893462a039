/*
 * Encodes and decodes the audio-configuration commands: LED patterns, the tone for each event, and
 * the three default volumes. buildMessage turns a command id and its arguments into a payload that
 * starts with HEADER and the command's low byte. processPacket writes the device's reply into the
 * shared GaiaStatus, which a later buildMessage may read again. Both first check whether the
 * status reports API version 65792, because that version packs the LED pattern id and the tone
 * event into fewer bytes. The volumes field carries the last sent volume triple between calls
 * until a default-volume reply clears it.
 */
package com.melvanex.android.gaia;

import com.melvanex.android.core.CoreStatus;
import com.melvanex.android.core.CoreUtil;

import org.apache.http.util.ByteArrayBuffer;

final class AudioCommand extends GaiaPacket {
    private static final byte[] HEADER = new byte[]{0, 10, 1};
    private boolean apiV2;
    private byte[] volumes;

    AudioCommand() {
    }

    @Override
    protected final int processPacket(CoreStatus status, byte[] response) {
        GaiaStatus gaiaStatus = (GaiaStatus)status;
        // Recomputed from the status on each reply, as buildMessage also does before each request.
        this.apiV2 = gaiaStatus.getApiVersion() == 65792;
        int command = this.getCommandId();
        byte value;
        if (command == GaiaClient.ACTION_GET_LED_CONFIGURATION) {
            // The pattern id is response[1..3] read big-endian; response[1] is not masked, so a
            // value of 128 or more sign-extends into the high bits.
            int ledPattern = response[1] << 16 | (response[2] & 255) << 8 | response[3] & 255;
            if (this.apiV2) {
                // API 2 sends only two id bytes, and an id whose first byte is 2 gets 24576 ORed
                // in: response[1]=2, response[2]=5 gives 131077 | 24576 = 155653.
                ledPattern = response[1] << 16 | (response[2] & 255);
                if (response[1] == 2) {
                    ledPattern |= 24576;
                }
            }

            // A pattern already in the status is updated in place; otherwise a new one is filled
            // and stored.
            LedPattern pattern = gaiaStatus.getLedPattern(ledPattern);
            if (pattern == null) {
                pattern = new LedPattern();
            }

            // The pattern fields follow the id: at offset 4 after the three-byte id, or offset 3
            // under API 2.
            int i = this.apiV2 ? 3 : 4;
            int available = response == null ? -1 : response.length - i;
            // Fourteen bytes are needed: four big-endian shorts, the two intensity and two ramp
            // bytes, the enabled flag and the colour. With fewer, the error is reported and the
            // pattern is still stored with those fields unchanged.
            if (available >= 0 && 14 <= available) {
                pattern.onDuration = (short)(response[i++] << 8 & '\uffff' | response[i++] & 255);
                pattern.offDuration = (short)(response[i++] << 8 & '\uffff' | response[i++] & 255);
                pattern.repeatInterval = (short)(response[i++] << 8 & '\uffff' | response[i++] & 255);
                pattern.fadeDuration = (short)(response[i++] << 8 & '\uffff' | response[i++] & 255);
                pattern.intensityA = response[i++];
                pattern.intensityB = response[i++];
                pattern.rampA = response[i++];
                pattern.rampB = response[i++];
                pattern.enabled = response[i++] != 0;
                pattern.colour = response[i];
            } else {
                CoreUtil.reportError();
            }

            gaiaStatus.setLedPattern(ledPattern, pattern);
        } else if (command == GaiaClient.ACTION_GET_TONE_CONFIGURATION) {
            // Outside API 2 the event is the big-endian short in response[1..2].
            short event = (short)(response[1] << 8 | response[2] & 255);
            if (this.apiV2) {
                // API 2 sends one event byte, ORed with 24576; a byte of 255 gives 24831, which is
                // stored as Tone.EVENT_RINGTONE (255) instead.
                event = (short)(response[1] & 255 | 24576);
                if (event == 24831) {
                    event = Tone.EVENT_RINGTONE;
                }
            }

            // The tone byte follows the event: response[2] under API 2, response[3] otherwise.
            value = this.apiV2 ? response[2] : response[3];
            gaiaStatus.setToneEvent(event, value);
        } else if (command == GaiaClient.ACTION_GET_DEFAULT_VOLUME) {
            // Volumes arrive in VolumeType order: tone, voice, music. The next set reads them anew.
            this.volumes = null;
            gaiaStatus.setToneVolume(response[1]);
            gaiaStatus.setVoiceVolume(response[2]);
            gaiaStatus.setMusicVolume(response[3]);
        }

        // Returns the command id whichever branch ran, including commands whose replies are not
        // decoded here.
        return command;
    }

    @Override
    protected final boolean handleEvent(long command, byte code) {
        // True only when the base class accepts the event and findCommand, given these twelve ids,
        // returns something other than Integer.MIN_VALUE.
        return !super.handleEvent(command, code) ? false :
                this.findCommand(new int[]{GaiaClient.ACTION_SET_LED_CONFIGURATION, GaiaClient.ACTION_GET_LED_CONFIGURATION, GaiaClient.ACTION_SET_TONE_CONFIGURATION,
                        GaiaClient.ACTION_GET_TONE_CONFIGURATION, GaiaClient.ACTION_SET_DEFAULT_VOLUME, GaiaClient.ACTION_GET_DEFAULT_VOLUME,
                        GaiaClient.ACTION_SET_TIMER_CONFIGURATION, GaiaClient.ACTION_GET_TIMER_CONFIGURATION, GaiaClient.ACTION_SET_AUDIO_GAIN_CONFIGURATION,
                        GaiaClient.ACTION_GET_AUDIO_GAIN_CONFIGURATION, GaiaClient.ACTION_SET_USER_TONE_CONFIGURATION,
                        GaiaClient.ACTION_GET_USER_TONE_CONFIGURATION}) != Integer.MIN_VALUE;
    }

    @Override
    protected final byte[] buildMessage(int command, CoreStatus status, Object... parameter) {
        this.apiV2 = ((GaiaStatus)status).getApiVersion() == 65792;
        // The payload buffer is reused, so it is cleared before HEADER goes in;
        // ByteArrayBuffer.append(int) adds a single byte, so only the command's low 8 bits follow
        // HEADER.
        ByteArrayBuffer payload = this.getPayload();
        payload.clear();
        payload.append(HEADER, 0, HEADER.length);
        payload.append(command);
        byte[] data;
        short value;
        int index;
        switch (command) {
            case GaiaClient.ACTION_SET_LED_CONFIGURATION: {
                index = (Integer) parameter[0];
                LedPattern pattern = (LedPattern) parameter[1];
                // The pattern id goes out as its third byte, then its low 16 bits: one byte, the
                // low 8, under API 2, or two big-endian bytes otherwise, mirroring how
                // processPacket reads the id.
                payload.append(index >> 16);
                value = (short) (index & '\uffff');
                if (this.apiV2) {
                    payload.append(value);
                } else {
                    payload.append(value >> 8);
                    payload.append(value);
                }

                // Same field order that processPacket reads, so a pattern read from the device can
                // be written back unchanged.
                data = new byte[]{(byte) (pattern.onDuration >> 8 & 255), (byte) (pattern.onDuration & 255),
                        (byte) (pattern.offDuration >> 8 & 255), (byte) (pattern.offDuration & 255),
                        (byte) (pattern.repeatInterval >> 8 & 255), (byte) (pattern.repeatInterval & 255),
                        (byte) (pattern.fadeDuration >> 8 & 255), (byte) (pattern.fadeDuration & 255),
                        pattern.intensityA, pattern.intensityB,
                        pattern.rampA, pattern.rampB,
                        (byte) (pattern.enabled ? 1 : 0), pattern.colour};
                payload.append(data, 0, 14);
                data = buildPacket(payload.buffer(), payload.length(), true);
                break;
            }
            case GaiaClient.ACTION_SET_TONE_CONFIGURATION: {
                value = (Short) parameter[0];
                byte tone = (Byte) parameter[1];
                if (this.apiV2) {
                    payload.append(value);
                    payload.append(tone);
                } else {
                    payload.append(value >> 8);
                    payload.append(value);
                    payload.append(tone);
                }

                data = buildPacket(payload.buffer(), payload.length(), true);
                break;
            }
            case GaiaClient.ACTION_GET_TONE_CONFIGURATION: {
                value = (Short) parameter[0];
                if (this.apiV2) {
                    payload.append(value);
                } else {
                    payload.append(value >> 8);
                    payload.append(value);
                }

                data = buildPacket(payload.buffer(), payload.length(), true);
                break;
            }
            case GaiaClient.ACTION_SET_DEFAULT_VOLUME: {
                byte volumeType = (Byte) parameter[0];
                index = (Byte) parameter[1];
                // Volumes are taken from the status on the first call after a default-volume reply.
                // Later calls edit this cached array, so each set keeps the ones set before it.
                if (this.volumes == null) {
                    GaiaStatus gaiaStatus = (GaiaStatus) status;
                    this.volumes = new byte[3];
                    this.volumes[0] = gaiaStatus.getToneVolume();
                    this.volumes[1] = gaiaStatus.getVoiceVolume();
                    this.volumes[2] = gaiaStatus.getMusicVolume();
                }

                // volumeType must be 0, 1 or 2 (VolumeType), or this throws. index carries the new
                // volume.
                this.volumes[volumeType] = (byte) index;
                // All three volumes are always sent, in tone, voice, music order.
                payload.append(this.volumes, 0, this.volumes.length);
                data = buildPacket(payload.buffer(), payload.length(), true);
                break;
            }
            case GaiaClient.ACTION_GET_DEFAULT_VOLUME: {
                // A default-volume request carries nothing beyond HEADER and the command byte.
                data = buildPacket(payload.buffer(), payload.length(), true);
                break;
            }
            case GaiaClient.ACTION_GET_LED_CONFIGURATION: {
                index = (Integer) parameter[0];
                // Same id encoding as the set case; value & 255 appends the same byte that
                // append(value) would.
                payload.append(index >> 16);
                value = (short) (index & '\uffff');
                if (this.apiV2) {
                    payload.append(value & 255);
                } else {
                    payload.append(value >> 8);
                    payload.append(value);
                }

                data = buildPacket(payload.buffer(), payload.length(), true);
                break;
            }
            default: {
                // Commands with no case here yield null, including the timer, audio gain and user
                // tone ids that handleEvent accepts.
                data = null;
            }
        }

        return data;
    }
}
