package com.melvanex.android.core;

/**
 * This class implements the various methods needed to communicate to
 * the remote device using a given protocol.
 */
public abstract class CoreProtocol {

    /**
     * @return the number of milliseconds for when a timeout should occur during request/response
     */
    protected short getTimeout() {

        // If used as a write delay, 2500 ms is the value CoreConnection.resolveError treats as
        // final: its expiry gives WRITING_ERROR instead of another retry.
        return 2500;
    }

    // <editor-fold defaultstate="collapsed" desc="--- APPLICATION LOGIC ---">
    /**
     * Based on the given request identifier, build a packet to be sent to the remote device.
     * 
     * @param requestId the request identifier dealing with the event
     * @param extras the extra data needed to build the packet
     * @param arguments additional arguments for the packet
     * 
     * @return a valid packet that can be sent to the remote device, null if nothing
     */
    protected abstract byte[] buildMessage(final int requestId, final CoreStatus extras, final Object... arguments);

    /**
     * A packet has been received from the remote device, decode its contents.
     * 
     * @param status the extra data needed to parse the packet
     * @param packet the packet sent from the remote device to be decoded
     * 
     * @return the result of processing the packet
     */
    protected abstract int processPacket(final CoreStatus status, final byte[] packet);

    /**
     * Handle an event of the remote device link.
     * 
     * @param command the command id of the received packet
     * @param code the first payload byte, or -128 when there is none
     * 
     * @return the result of handling the event
     */
    protected abstract boolean handleEvent(final long command, final byte code);

    /**
     * Determines whether or not listeners should be notified about the given request.
     * Override this method for filtering.
     * 
     * @param requestId the event identifier
     * @param status the status data of the request
     * 
     * @return true by default
     */
    protected boolean shouldNotify(final int requestId, final CoreStatus status) {
        // Lets every request through; a subclass filters by returning false.
        return true;
    }
    // </editor-fold>
}
