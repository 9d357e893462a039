package com.melvanex.android.gaia;

import android.annotation.SuppressLint;

import com.melvanex.android.core.CoreStatus;
import com.melvanex.android.core.CoreUtil;

@SuppressLint("DefaultLocale")
final class GaiaVendorInfo extends GaiaPacket {

    // the last byte is replaced by the requested command
    private static final byte[] request = { 0, 10, 3, 0 };

    @Override
    protected final int processPacket(CoreStatus response, byte[] args) {
        GaiaStatus gaiatus = (GaiaStatus) response;
        int commandId = getCommandId();

        if (commandId == GaiaClient.ACTION_GET_API_VERSION) {
            // Three bytes after args[0], big-endian; for example, 1, 2, 3 gives 0x010203.
            gaiatus.setApiVersion(((args[1] & 0xff) << 16) | ((args[2] & 0xff) << 8) | (args[3] & 0xff));
        } else if (commandId == GaiaClient.ACTION_GET_SIGNAL_STRENGTH) {
            gaiatus.setSignalStrength(args[1]);
        } else if (commandId == GaiaClient.ACTION_GET_BATTERY_LEVEL) {
            gaiatus.setBatteryVoltage((short) (((args[1] & 0xff) << 8) | (args[2] & 0xff)));
        } else if (commandId == GaiaClient.ACTION_GET_MODULE_ID) {
            gaiatus.setModuleId(CoreUtil.bytesToString(args));
        } else if (commandId == GaiaClient.ACTION_GET_APPLICATION_VERSION) {
            // Needs bytes 2 to 4; shorter replies leave the version unchanged.
            if (args.length >= 5) {
                char[] digits = "0123456789ABCDEF.".toCharArray();
                // Each byte becomes two hex digits, and index 16 is the dot; 0x01, 0x2A, 0x03
                // gives "01.2A.03".
                char[] versionChar = new char[] {
                        digits[args[2] >>> 4 & 15],
                        digits[args[2] & 15],
                        digits[16],
                        digits[args[3] >>> 4 & 15],
                        digits[args[3] & 15],
                        digits[16],
                        digits[args[4] >>> 4 & 15],
                        digits[args[4] & 15],
                };
                gaiatus.setApplicationVersion(String.valueOf(versionChar, 0, 8));
            }
        }

        return commandId;
    }

    @Override
    protected final boolean handleEvent(long service_id, byte type) {
        return super.handleEvent(service_id, type) && findCommand(GaiaClient.ACTION_GET_API_VERSION,
            GaiaClient.ACTION_GET_SIGNAL_STRENGTH, GaiaClient.ACTION_GET_BATTERY_LEVEL, GaiaClient.ACTION_GET_MODULE_ID,
            GaiaClient.ACTION_GET_APPLICATION_VERSION) != Integer.MIN_VALUE;
    }

    @Override
    protected final byte[] buildMessage(int message, CoreStatus sts, Object... args) {
        byte[] ret;

        // The array is static and changed on every call, and only the low byte of message is kept.
        request[3] = (byte) message;

        switch (message) {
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
