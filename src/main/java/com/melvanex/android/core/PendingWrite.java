package com.melvanex.android.core;

/**
 * Storage class to store the data sent to the remote device and the delay if any, until the
 * next request.
 */
final class PendingWrite {

    private byte[] data;

    private short delay;

    protected PendingWrite(final byte[] data, final short delay) {
        this.delay = delay;

        // A copy, so the caller's array can be reused or zeroed after queueing; a null array
        // throws here.
        this.data = new byte[data.length];

        System.arraycopy(data, 0, this.data, 0, this.data.length);
    }

    protected final byte[] getData() {

        return this.data;
    }

    protected final short getDelay() {

        return this.delay;
    }
}
