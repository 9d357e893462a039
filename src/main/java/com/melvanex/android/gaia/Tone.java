/*
 * Tone event numbers and tone bytes as named constants; AudioCommand.processPacket stores the
 * API-2 event 24831 under EVENT_RINGTONE, 255.
 */
package com.melvanex.android.gaia;

public final class Tone {
    public static final short EVENT_A2DP_DISCONNECTED = 24698;
    public static final short EVENT_LINK_LOSS = 24614;
    public static final short EVENT_RINGTONE = 255;
    public static final byte FOUR_FALLING_SCALE = 12;
    public static final byte LOW_BATTERY_TONE = 81;
    public static final byte NO_TONE = 102;
    public static final byte SHORT_HIGH_TO_LOW = 56;
    public static final byte SHORT_LOW_TO_HIGH = 55;
    public static final byte TWO_FALLING_SCALE = 14;
}
