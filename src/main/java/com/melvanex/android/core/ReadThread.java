/*
 * Reads a connected Bluetooth socket on its own thread and hands each chunk to the owning
 * connection's onRead, looping until a read fails or the owner is cleared. close() clears owner
 * and buffer and closes stream and socket, which ends the loop on its next pass.
 */
package com.melvanex.android.core;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;

/**
 * The Thread that invokes the listener when data has been received.
 */
final class ReadThread extends Thread {

    private InputStream input;

    private BluetoothSocket socket;

    private BluetoothConnection owner;

    /**
     * One buffer serves every read and is passed straight to onRead, which zeroes the consumed
     * bytes after the client has seen them.
     */
    private byte[] buffer = new byte[255];

    protected ReadThread(final BluetoothConnection owner, final BluetoothSocket socket) {
        this.owner = owner;
        this.socket = socket;
        try {
            this.input = socket.getInputStream();
        } catch (final IOException ex) {
            CoreUtil.logError();
            // When the stream cannot be obtained, input stays null and the first read in run ends
            // the loop through the null-pointer path.
            this.owner.fail(RemoteState.ERROR_OPENING);
        }
    }

    protected final void        close() {
        this.owner = null;
        this.buffer = null;

        try {
            if (this.input != null) {
                this.input.close();
            }
        } catch (final IOException ex) {
        }

        try {
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (final IOException ex) {
        }

        this.input = null;
        this.socket = null;
    }

    @Override
    public final void run() {
        int read;
        boolean okay = true;

        for (read = 0; okay; read = 0) {
            try {
                // A null stream or buffer, left by close(), surfaces here as a
                // NullPointerException and is treated like a read failure.
                read = this.input.read(this.buffer);
            } catch (final NullPointerException ex) {
                okay = false;
            } catch (final IOException ex) {
                okay = false;
            }

            // The owner is copied once so a close() on another thread cannot null it between the
            // check and the call.
            final BluetoothConnection owner = this.owner;

            if (owner != null) {
                owner.onRead(okay, this.buffer, read);
            } else {
                okay = false;
            }
        }
    }
}
