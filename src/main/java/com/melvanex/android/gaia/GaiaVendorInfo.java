/*
 * Sends five query commands and decodes their replies into GaiaStatus: buildMessage frames a
 * four-byte request whose last byte is the command, handleEvent lets only those five commands
 * through, and processPacket reads the reply bytes from packet[1] on, except the module id, which
 * converts the whole array.
 */
package com.melvanex.android.gaia;

import android.annotation.SuppressLint;

import com.melvanex.android.core.CoreStatus;
import com.melvanex.android.core.CoreUtil;

@SuppressLint("DefaultLocale")
final class GaiaVendorInfo extends GaiaPacket {

    // the last byte is replaced by the requested command
    private static final byte[] request = { 0, 10, 3, 0 };

    @Override
    protected final int processPacket(CoreStatus status, byte[] packet) {
        GaiaStatus gaiaStatus = (GaiaStatus) status;
        int commandId = getCommandId();

        if (commandId == GaiaClient.ACTION_GET_API_VERSION) {
            // Three bytes after packet[0], big-endian; for example, 1, 2, 3 gives 0x010203.
            gaiaStatus.setApiVersion(((packet[1] & 0xff) << 16) | ((packet[2] & 0xff) << 8) | (packet[3] & 0xff));
        } else if (commandId == GaiaClient.ACTION_GET_SIGNAL_STRENGTH) {
            gaiaStatus.setSignalStrength(packet[1]);
        } else if (commandId == GaiaClient.ACTION_GET_BATTERY_LEVEL) {
            // Two bytes, big-endian, both masked; 0x0F, 0xA0 gives 4000.
            gaiaStatus.setBatteryVoltage((short) (((packet[1] & 0xff) << 8) | (packet[2] & 0xff)));
        } else if (commandId == GaiaClient.ACTION_GET_MODULE_ID) {
            // The whole array, packet[0] included, goes to bytesToString.
            gaiaStatus.setModuleId(CoreUtil.bytesToString(packet));
        } else if (commandId == GaiaClient.ACTION_GET_APPLICATION_VERSION) {
            // Replies shorter than five bytes leave the application version unchanged.
            if (packet.length >= 5) {
                // Each of packet[2], packet[3] and packet[4] becomes two hex digits, with index 16
                // giving the dot; for example 0x01, 0x2A, 0x03 gives 01.2A.03.
                char[] digits = "0123456789ABCDEF.".toCharArray();
                char[] versionChar = new char[] {
                        digits[packet[2] >>> 4 & 15],
                        digits[packet[2] & 15],
                        digits[16],
                        digits[packet[3] >>> 4 & 15],
                        digits[packet[3] & 15],
                        digits[16],
                        digits[packet[4] >>> 4 & 15],
                        digits[packet[4] & 15],
                };
                gaiaStatus.setApplicationVersion(String.valueOf(versionChar, 0, 8));
            }
        }

        return commandId;
    }

    @Override
    protected final boolean handleEvent(long command, byte code) {
        // Only these five commands are accepted, after the base class stores the command id.
        return super.handleEvent(command, code) && findCommand(GaiaClient.ACTION_GET_API_VERSION,
            GaiaClient.ACTION_GET_SIGNAL_STRENGTH, GaiaClient.ACTION_GET_BATTERY_LEVEL, GaiaClient.ACTION_GET_MODULE_ID,
            GaiaClient.ACTION_GET_APPLICATION_VERSION) != Integer.MIN_VALUE;
    }

    @Override
    protected final byte[] buildMessage(int command, CoreStatus status, Object... args) {
        byte[] ret;

        // The array is static and changed on every call, and only the low byte of command is kept.
        request[3] = (byte) command;

        // The four-byte request makes buildPacket write a payload length of 0; other commands
        // return null.
        switch (command) {
            case GaiaClient.ACTION_GET_API_VERSION:
            case GaiaClient.ACTION_GET_SIGNAL_STRENGTH:
            case GaiaClient.ACTION_GET_BATTERY_LEVEL:
            case GaiaClient.ACTION_GET_MODULE_ID:
            case GaiaClient.ACTION_GET_APPLICATION_VERSION:
                ret = buildPacket(request, request.length, true);
                break;

            default:
                ret = null;
        }

        return ret;
    }
}
