/*
 * Checked exception wrapping the runtime error behind an event-argument read.
 */
package com.velnenor.smartconnect.accessorybatterymonitor.usage;

/**
 * Internal exception.
 */
final class EventParseException extends Exception {

    public EventParseException(String s, Throwable t) {
        super(s, t);
    }
}
