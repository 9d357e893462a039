package com.velnenor.hostapp.sbh70.view;

/** The interface to listen to status change. */
public interface StatusListener {
    /**
     * Notifies that a status event has been posted to the dispatcher's handler.
     *
     * @param event The status event as an integer code.
     */
    public void onEvent(int event);

    /**
     * Notifies that the status held by the
     * {@link com.velnenor.hostapp.sbh70.view.StatusDispatcher} is dispatched via
     * {@link com.velnenor.hostapp.sbh70.view.StatusDispatcher#run()}.
     *
     * @param dispatcher The dispatching source that contains the current status.
     */
    public void onDispatch(StatusDispatcher dispatcher);
}
