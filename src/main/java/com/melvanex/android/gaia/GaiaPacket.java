package com.melvanex.android.gaia;

import com.melvanex.android.core.CoreProtocol;
import com.melvanex.android.core.CoreUtil;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Base for packets whose payload is built in a per-instance buffer that is reused and cleared for
 * every command.
 */
abstract class GaiaPacket extends CoreProtocol {

    private static final String tag = GaiaPacket.class.getSimpleName();
    /**
     * Shared by every packet and cleared on each buildPacket call, so builds must not overlap; the
     * result is copied out with toByteArray.
     */
    private static final ByteArrayBuffer scratchBuffer = new ByteArrayBuffer(31);

    private final int vendorId = 1000022;

    private int commandId;
    private byte type;

    private ByteArrayBuffer payload;

    GaiaPacket() {
        payload = new ByteArrayBuffer(15);
    }

    // frame: start byte, 1, flags, payload length, payload and an optional checksum
    static byte[] buildPacket(byte[] args, int length, boolean hasChecksum) {
        byte flags = (byte) (hasChecksum ? 1 : 0);

        scratchBuffer.clear();
        scratchBuffer.append(0xff);
        scratchBuffer.append(1);
        scratchBuffer.append(flags);
        // The length byte counts args beyond their first four bytes; for example, 5 bytes of args
        // give 1.
        scratchBuffer.append(length - 4);
        scratchBuffer.append(args, 0, length);
        if (hasChecksum) {
            // The checksum covers the four frame bytes plus all args; for example, 5 args bytes
            // give 9 checksummed bytes.
            byte checksum = GaiaClient.checksum(scratchBuffer.buffer(), 0, length + 4);
            scratchBuffer.append(checksum);
        }

        return scratchBuffer.toByteArray();
    }

    /**
     * Returns commandId when it is one of ids, otherwise Integer.MIN_VALUE, which is also the
     * result for an empty list.
     */
    final int findCommand(int... ids) {
        int i, l;
        for (i = 0, l = ids.length; i < l; i++)
            if (ids[i] == commandId)
                break;

        return i < l ? commandId : Integer.MIN_VALUE;
    }

    @Override
    protected final short getTimeout() {
        return 0;
    }

    @Override
    protected boolean handleEvent(long command, byte code) {
        // bits 32..39 carry the packet type, the low word the command id
        this.type = (byte) ((command >> 32) & 0xff);
        commandId = (int) command;

        boolean ret = false;

        // A type byte of 0x80 sign-extends to this int, so it matches here; it is rejected only
        // when code is nonzero.
        if (this.type == 0xffffff80 && code != 0) {
            CoreUtil.logError();
        } else {
            if ((commandId & 0xa0000) != 0xa0000) {
                CoreUtil.logDebug();
            }
            ret = true;
        }
        return ret;
    }

    final ByteArrayBuffer getPayload() {
        return payload;
    }

    final int getCommandId() {
        return commandId;
    }
}
