package com.melvanex.android.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

/**
 * The possible states for a remote device
 */
public final class RemoteState {

    /**
     * The socket could not be opened.
     */
    public static final int ERROR_OPENING = 843777;

    public static final int SCANNING_FOUND = 749586;

    /**
     * WRITING_ERROR and WRITING_RETRY lack a bit of ERROR_OPENING (843778 & 843777 = 843776), so
     * isErrorOpening rejects them.
     */
    public static final int WRITING_ERROR = 843778;

    public static final int WRITING_RETRY = 843780;

    /**
     * Each OPENING_ state holds every bit of ERROR_OPENING plus one more, so isErrorOpening
     * accepts it: 843793 & 843777 = 843777.
     */
    public static final int OPENING_REFUSED = 843793;

    public static final int OPENING_TIMED_OUT = 843809;

    public static final int OPENING_UNAVAILABLE = 843841;

    public static final int OPENING_RETRY = 843905;

    /**
     * The connection has been closed.
     */
    public static final int SOCKET_CLOSED = 806913;

    /**
     * The socket is currently opening to make a connection.
     */
    public static final int SOCKET_OPENING = 806914;

    /**
     * The socket is open and ready to start reading and writing data.
     */
    public static final int SOCKET_OPENED = 806915;

    /**
     * The socket is currently closing its connection.
     */
    public static final int SOCKET_CLOSING = 806916;

    /**
     * Gives a readable name for logging. Platform bond and profile constants share this switch, so
     * a new constant must differ from all of them or it will not compile. Unmatched values come
     * out as "UNKNOWN " plus the number, e.g. "UNKNOWN -2147483648".
     */
    static CharSequence toStateName(final int state) {
        String stateName;

        switch (state) {
            case BluetoothDevice.BOND_NONE:
                stateName = "BOND_NONE";
                break;

            case BluetoothDevice.BOND_BONDING:
                stateName = "BOND_BONDING";
                break;

            case BluetoothDevice.BOND_BONDED:
                stateName = "BOND_BONDED";
                break;

            case BluetoothProfile.STATE_DISCONNECTED:
                stateName = "STATE_DISCONNECTED";
                break;

            case BluetoothProfile.STATE_CONNECTING:
                stateName = "STATE_CONNECTING";
                break;

            case BluetoothProfile.STATE_CONNECTED:
                stateName = "STATE_CONNECTED";
                break;

            case BluetoothProfile.STATE_DISCONNECTING:
                stateName = "STATE_DISCONNECTING";
                break;

            case RemoteState.ERROR_OPENING:
                stateName = "ERROR_OPENING";
                break;

            case RemoteState.WRITING_ERROR:
                stateName = "WRITING_ERROR";
                break;

            case RemoteState.WRITING_RETRY:
                stateName = "WRITING_RETRY";
                break;

            case RemoteState.OPENING_REFUSED:
                stateName = "OPENING_REFUSED";
                break;

            case RemoteState.OPENING_TIMED_OUT:
                stateName = "OPENING_TIMED_OUT";
                break;

            case RemoteState.OPENING_UNAVAILABLE:
                stateName = "OPENING_UNAVAILABLE";
                break;

            case RemoteState.OPENING_RETRY:
                stateName = "OPENING_RETRY";
                break;

            case RemoteState.SOCKET_CLOSED:
                stateName = "SOCKET_CLOSED";
                break;

            case RemoteState.SOCKET_OPENING:
                stateName = "SOCKET_OPENING";
                break;

            case RemoteState.SOCKET_OPENED:
                stateName = "SOCKET_OPENED";
                break;

            case RemoteState.SOCKET_CLOSING:
                stateName = "SOCKET_CLOSING";
                break;

            case RemoteState.SCANNING_FOUND:
                stateName = "SCANNING_FOUND";
                break;

            default:
                stateName = "UNKNOWN " + state;
                break;
        }

        return stateName;
    }

    /**
     * Determine whether or not the given state constant is any one of the
     * {@link #ERROR_OPENING} states.
     * 
     * @param state the state to test
     * 
     * @return true if it is an error, false otherwise
     */
    public static boolean isErrorOpening(final int state) {
        // A bit test, not equality: any value with every bit of ERROR_OPENING set counts,
        // ERROR_OPENING included. SOCKET_OPENING (806914) fails it, which is how
        // BluetoothConnection.run tells a successful connect apart.
        return (state & RemoteState.ERROR_OPENING) == RemoteState.ERROR_OPENING;
    }
}
