package com.melvanex.android.core;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

/**
 * The parent connection profile for the remote device that is used to facilitate
 * communication with the chosen remote device.
 */
@SuppressWarnings({ "UseOfSystemOutOrSystemErr", "StaticNonFinalField" })
public abstract class CoreConnection extends Thread {

    private static final String TAG = CoreConnection.class.getSimpleName();

    private CoreClient client;

    private StateHandler handler;

    private RetryTask retryTask;

    private int state;

    // Writes waiting for the socket to open, kept as PendingWrite items; release() sets this to
    // null.
    private Queue pendingWrites;

    protected CoreConnection(final CoreClient listener) {
        this.client = listener;
        // Starts closed; connect() is the only shown path that starts a thread for run().
        this.state = RemoteState.SOCKET_CLOSED;
        this.pendingWrites = new LinkedList();
    }

    // Sends at most one queued write per call, oldest first; the rest wait for the next read. If
    // the socket is not open, enqueueWrite puts the item back at the tail.
    private void drainWrites() {
        final int length = this.pendingWrites == null ? 0 : this.pendingWrites.size();

        if (length != 0) {
            CoreUtil.logDebug();

            PendingWrite pw = null;

            if (this.pendingWrites != null && !this.pendingWrites.isEmpty()) {
                pw = (PendingWrite) this.pendingWrites.remove();
            }

            if (pw != null) {
                this.enqueueWrite(pw.getData(), pw.getDelay());
            }
        }
    }

    // A single RetryTask is reused and any armed timer is removed first, so only the latest write
    // is timed. A null buffer with zero delay just cancels and drops the task. With no handler
    // nothing is scheduled.
    private synchronized void scheduleWrite(final byte[] buffer, final short delay) {
        if (this.handler != null) {
            if (this.retryTask != null) {
                this.handler.removeCallbacks(this.retryTask);
            }

            if (buffer != null || delay != 0) {
                if (this.retryTask == null) {
                    this.retryTask = new RetryTask();
                }

                this.retryTask.prepare(this, buffer, delay);

                this.handler.postDelayed(this.retryTask, delay);
            } else {
                this.retryTask = null;
            }
        }
    }

    /**
     * Decide what happens when no response arrived within the given delay.
     * 
     * @param delay the delay in milliseconds that passed
     * 
     * @return {@link RemoteState#OPENING_TIMED_OUT} while opening, {@link RemoteState#WRITING_ERROR}
     *         for the default delay, {@link RemoteState#WRITING_RETRY} otherwise
     */
    final int resolveError(final int delay) {
        // Example: a write with 1000 ms delay and no reply gives WRITING_RETRY, and RetryTask
        // resends it with 2500 ms. If that one also gets no reply, the result is WRITING_ERROR.
        // While opening, any delay gives OPENING_TIMED_OUT.
        return RemoteState.SOCKET_OPENING == this.getConnectionState() ? RemoteState.OPENING_TIMED_OUT
                : 2500 == delay ? RemoteState.WRITING_ERROR : RemoteState.WRITING_RETRY;
    }

    private synchronized int getConnectionState() {

        return this.state;
    }

    private synchronized void cancelRetry() {
        if (this.handler != null && this.retryTask != null) {
            this.handler.removeCallbacks(this.retryTask);
        }
    }

    protected abstract void onClose();
    /**
     * The socket could not be opened, clean up the connection.
     * 
     * @param state the state of the error
     */
    protected final void fail(final int state) {
        // The error state is broadcast first; disconnect then moves through SOCKET_CLOSING to
        // SOCKET_CLOSED.
        this.updateState(state);
        this.disconnect();
    }

    /**
     * Write the data right away when the socket is open, otherwise queue it until it is.
     * 
     * @param buffer the data to write
     * @param nextDelay the time in milliseconds for when a timeout should occur
     */
    final void enqueueWrite(final byte[] buffer, final short nextDelay) {
        if (buffer == null) {
            CoreUtil.logError();
        } else {
            if (this.getConnectionState() == RemoteState.SOCKET_OPENED) {
                this.writeData(buffer, nextDelay);
            } else {
                // PendingWrite copies the buffer, so later changes by the caller do not alter the
                // queued bytes.
                final PendingWrite pw = new PendingWrite(buffer, nextDelay);

                try {
                    // After release() the queue is null; the resulting exception is caught and
                    // only logged.
                    this.pendingWrites.add(pw);
                } catch (final Exception ex) {
                    CoreUtil.logError();
                }
            }
        }
    }

    protected abstract boolean writeData(final byte[] data, final short nextDelay);

    protected final void onRead(final boolean okay, final byte[] data, final int length) {
        if (!okay) {
            this.disconnect();
        } else {
            // Any read, even an empty one, counts as a response and stops the retry timer.
            this.cancelRetry();

            if (this.client != null && length != 0) {
                this.client.onData(data, length);

                // The array is the reader's shared buffer and is zeroed once onData returns, so
                // clients must copy anything they keep.
                for (int i = 0; i < length; ++i) {
                    data[i] = 0;
                }
            }

            // Each read lets one more queued write go out.
            this.drainWrites();
        }
    }

    /**
     * Update all of this instance's callbacks about the current state.
     * 
     * @param requestId the ID of the request
     * @param extras additional data associated with the response
     * @param callbacks the set of callbacks active
     */
    synchronized void notifyCallbacks(final int requestId, final CoreStatus extras, final Set callbacks) {
        // Callbacks are posted to the main-looper handler, not run on this thread. Each set
        // element must be a CoreClient.Callback or the cast fails.
        if (this.handler == null) {
            CoreUtil.logError();
        } else {
            for (Object object : callbacks) {
                final CoreClient.Callback callback = (CoreClient.Callback) object;

                if (callback.enqueueIfSubscribed(requestId, extras)) {
                    this.handler.post(callback);
                }
            }
        }
    }

    /**
     * Called after an attempt to write data.
     * 
     * @param okay the data sent correctly?
     * @param buffer the data sent to be retried
     * @param nextDelay the time in milliseconds for when a timeout should occur on the next retry attempt
     */
    protected final void onWrite(final boolean okay, final byte[] buffer, final short nextDelay) {
        // if we couldn't write data, no reason to "keep the line open"
        if (!okay) {
            this.disconnect();
        } else if (nextDelay > 0) {
            // if someone set a delay, then queue up a retry
            this.scheduleWrite(buffer, nextDelay);
        }
    }

    final synchronized void setHandler(final StateHandler handler) {
        this.handler = handler;
    }

    /**
     * Change the state of the socket and broadcast the change to any listeners.
     * 
     * @param state the new state of the connection.
     */
    protected final synchronized void updateState(final int state) {
        final CharSequence address = this.getAddress();

        // With no address or no handler, nothing is stored or broadcast, so the state stays as it
        // was.
        if (address != null && this.handler != null) {
            // WRITING_ERROR is broadcast without replacing the stored state.
            if (state == RemoteState.WRITING_ERROR) {
                this.handler.broadcastStateUpdate(address, state, this.state);
            } else if (state == this.state) {
                CoreUtil.logError();
            } else if (this.state != RemoteState.SOCKET_CLOSED || state != RemoteState.SOCKET_CLOSING) {
                final int previousState = this.state;
                this.state = state;
                this.handler.broadcastStateUpdate(address, state, previousState);
            }
        }
    }

    /**
     * The implementing class has sucessfully opened a connection to the remote device, notify
     * the listeners about the new connection state.
     */
    protected final void onConnected() {
        this.updateState(RemoteState.SOCKET_OPENED);

        this.drainWrites();
    }

    protected final CharSequence getAddress() {

        return this.client == null ? null : this.client.getAddress();
    }

    final boolean isConnected() {
        return this.getConnectionState() == RemoteState.SOCKET_OPENED;
    }

    final void connect() {
        final CharSequence address = this.getAddress();

        if (address == null) {
            CoreUtil.logError();
        } else {
            final int state = this.getConnectionState();

            if (state == RemoteState.SOCKET_OPENED) {
                this.updateState(state);
            } else if (state == RemoteState.SOCKET_CLOSED || RemoteState.isErrorOpening(state)) {
                this.updateState(RemoteState.SOCKET_OPENING);

                // Thread.start may be called only once per instance, so each attempt runs this
                // connection's run() on a thread of its own.
                new Thread(this).start();
            }
        }
    }

    final void disconnect() {
        this.cancelRetry();

        if (this.pendingWrites != null) {
            this.pendingWrites.clear();
        }

        // CLOSING is announced before onClose, which announces CLOSED.
        this.updateState(RemoteState.SOCKET_CLOSING);

        this.onClose();

        if (this.client != null) {
            this.client.reset();
        }
    }

    // Afterwards getAddress returns null, so updateState and connect do nothing.
    final synchronized void release() {
        this.retryTask = null;
        this.pendingWrites = null;
        this.handler = null;
        this.client = null;
    }
}
