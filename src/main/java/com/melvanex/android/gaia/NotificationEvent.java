/*
 * Named byte codes for notification events: the signal-strength and battery thresholds, battery
 * charged, charger connection, user action and speech recognition.
 */
package com.melvanex.android.gaia;

public final class NotificationEvent {
    public static final byte BATTERY_CHARGED = 8;
    public static final byte BATTERY_HIGH_THRESHOLD = 4;
    public static final byte BATTERY_LOW_THRESHOLD = 3;
    public static final byte CHARGER_CONNECTION = 9;
    public static final byte RSSI_HIGH_THRESHOLD = 2;
    public static final byte RSSI_LOW_THRESHOLD = 1;
    public static final byte SPEECH_RECOGNITION = 12;
    public static final byte USER_ACTION = 11;
}
