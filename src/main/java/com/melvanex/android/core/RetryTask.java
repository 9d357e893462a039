package com.melvanex.android.core;

/**
 * A Runnable to delay the retries to the remote device for the the given
 * duration specified.
 */
final class RetryTask implements Runnable {

    private byte[] buffer;

    private int delay;

    private CoreConnection connection;

    /**
     * The buffer is kept by reference, not copied.
     */
    final void prepare(final CoreConnection connection, final byte[] buffer, final int delay) {
        this.connection = connection;
        this.buffer = buffer;
        this.delay = delay;
    }
    @Override
    public final void run() {
        // A zero delay means not prepared or already run; such a run does nothing.
        if (this.delay != 0) {
            // decide whether to time out the connection, retry the write or report a write error
            final int error = this.connection.resolveError(this.delay);

            if (RemoteState.OPENING_TIMED_OUT == error) {
                this.connection.updateState(RemoteState.OPENING_TIMED_OUT);
                this.connection.disconnect();
            } else if (RemoteState.OPENING_RETRY == error) {
                this.connection.updateState(RemoteState.OPENING_RETRY);
                this.connection.connect();
            } else if (RemoteState.WRITING_RETRY == error) {
                // Resent with 2500 ms, so the next expiry resolves to WRITING_ERROR and ends the
                // retries.
                this.connection.enqueueWrite(this.buffer, (short) 2500);
            } else if (RemoteState.WRITING_ERROR == error) {
                this.connection.updateState(error);
            }

            // Cleared so a second run without prepare is a no-op and the connection is not held.
            this.connection = null;
            this.buffer = null;
            this.delay = 0;
        }
    }
}
