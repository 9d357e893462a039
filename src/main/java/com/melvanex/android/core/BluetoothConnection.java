package com.melvanex.android.core;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The Connection class that uses BluetoothSocket to make the connection.
 */
@SuppressWarnings("StaticNonFinalField")
final class BluetoothConnection extends CoreConnection {

    static final String TAG = BluetoothConnection.class.getSimpleName();

    /**
     * The standard Serial Port Profile UUID, used for both the secure and the insecure RFCOMM
     * socket.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private OutputStream output;

    private ReadThread reader;

    BluetoothConnection(final CoreClient listener) {
        super(listener);
    }

    /**
     * Close this socket and reset any state.
     */
    @Override
    protected final void onClose() {
        // Close errors are ignored so the reader and the closed state are still handled. The
        // output stream goes first, then the reader, which closes the input stream and the socket.
        try {
            if (this.output != null) {
                this.output.close();
            }
        } catch (final IOException ex) {
        }

        this.output = null;

        if (this.reader != null) {
            this.reader.close();
            this.reader = null;
        }

        // Reached after disconnect has already announced SOCKET_CLOSING.
        this.updateState(RemoteState.SOCKET_CLOSED);
    }

    /**
     * Called from the parent when some data needs to be written to the output stream
     * 
     * @param buffer the bytes to write to the serial port
     * @param nextDelay the delay in milliseconds for when a timeout should occur for the retry
     * 
     * @return always true; a failed write is handled through {@link #onWrite(boolean, byte[], short)}
     */
    @Override
    protected final boolean writeData(final byte[] buffer, final short nextDelay) {
        // Always returns true. A failure reaches onWrite, which disconnects; a success with a
        // positive nextDelay arms the response timer.
        boolean written = false;

        try {
            this.output.write(buffer);

            written = true;
        } catch (final IOException ex) {
            CoreUtil.logError();
        }

        this.onWrite(written, buffer, nextDelay);

        return true;
    }

    /**
     * The main run thread to open the connection to the remote device.
     */
    @Override
    public final void run() {
        // Runs on this thread after connect() calls start(). Every failure path goes through
        // fail(), which broadcasts the error and then disconnects.
        final CharSequence address = this.getAddress();

        BluetoothDevice device;
        BluetoothSocket socket;
        int result;

        if (address == null) {
            this.fail(RemoteState.OPENING_UNAVAILABLE);
        } else {
            final BluetoothAdapter adapter = CoreManager.getAdapter();
            // Discovery is cancelled first because an ongoing scan slows or breaks a connection
            // attempt.
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }

            device = CoreManager.getRemoteDevice(address);

            if (device == null) {
                this.fail(RemoteState.OPENING_UNAVAILABLE);
            } else {
                socket = BluetoothConnection.createSocket(device);

                CoreUtil.logDebug();

                // isConnected is checked only from API 14 on, where it exists; older releases go
                // straight to connect.
                if (socket == null) {
                    this.fail(RemoteState.ERROR_OPENING);
                } else {
                    // a socket that is already connected is treated as an opening error.
                    if (CoreUtil.HAS_ICS && socket.isConnected()) {
                        result = RemoteState.ERROR_OPENING;
                    } else {
                        // establish the connection with the remote device.
                        result = RemoteState.SOCKET_OPENING;

                        try {
                            // Blocks this thread until the link is up or the attempt fails.
                            socket.        connect();
                        } catch (final IOException ex) {
                            final String errorMessage = ex.getMessage();

                            // The failure kind is known only from the exception text. These exact
                            // messages map to specific states; any other text, or a null message,
                            // falls back to ERROR_OPENING.
                            if ("Connection refused".equals(errorMessage)) {
                                result = RemoteState.OPENING_REFUSED;
                            } else if ("Connection timed out".equals(errorMessage)) {
                                result = RemoteState.OPENING_TIMED_OUT;
                            } else if ("read failed, socket might closed or timeout, read ret: -1".equals(errorMessage)) {
                                result = RemoteState.OPENING_UNAVAILABLE;
                            } else {
                                result = RemoteState.ERROR_OPENING;
                            }
                        }
                    }

                    // After a successful connect, result is still SOCKET_OPENING, which fails the
                    // bit test, so only real errors land here. No reader holds the socket yet, so
                    // it is closed here.
                    if (RemoteState.isErrorOpening(result)) {
                        try {
                            socket.close();
                        } catch (final IOException ex) {
                        }
                        this.fail(result);
                    } else {
                        try {
                            this.output = socket.getOutputStream();
                        } catch (final IOException ex) {
                            this.fail(RemoteState.ERROR_OPENING);
                            return;
                        }

                        // The reader starts before onConnected, so replies to the queued writes
                        // sent from onConnected are already being read.
                        this.reader = new ReadThread(this, socket);
                        this.reader.start();

                        this.onConnected();
                    }
                }
            }
        }
    }

    /**
     * Create an instance of a BluetoothSocket from the remote device by checking what the current runtime
     * supports. Use of createRfcommSocketToServiceRecord() is preferred if running on Android 3.0 or above.
     * 
     * @param device the remote device to create the connection from
     * 
     * @return the BluetoothSoocket instance if successful, null otherwise
     */
    @SuppressLint("NewApi")
    private static BluetoothSocket createSocket(final BluetoothDevice device) {
        // Below API 11 the insecure variant is used, from API 11 the secure one. An IOException
        // from either tries the reflection fallback, so null means both failed.
        BluetoothSocket socket = null;

        try {
            if (!CoreUtil.HAS_HONEYCOMB) {
                socket = device.createInsecureRfcommSocketToServiceRecord(BluetoothConnection.SPP_UUID);
            } else {
                socket = device.createRfcommSocketToServiceRecord(BluetoothConnection.SPP_UUID);
            }
        } catch (final IOException ex) {
            socket = BluetoothConnection.createFallbackSocket(device);
        }

        return socket;
    }

    /**
     * When {@link #createSocket(BluetoothDevice)} fails, this method is invoked as the last ditch
     * attempt at trying to establish a socket connection to the remote device.
     * 
     * @param device the remote device
     * 
     * @return the resulting socket if this method worked, null otherwise
     */
    private static BluetoothSocket createFallbackSocket(final BluetoothDevice device) {
        BluetoothSocket socket = null;

        try {
            // createRfcommSocket(int) is looked up by reflection and called with channel 1; any
            // failure here, including a missing method, yields null.
            socket = (BluetoothSocket) device.getClass().getMethod("createRfcommSocket", new Class[] { Integer.TYPE })
                    .invoke(device, new Object[] { 1 });
        } catch (final Exception ex) {
        }

        return socket;
    }
}
