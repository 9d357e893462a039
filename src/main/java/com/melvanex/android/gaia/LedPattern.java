/*
 * Mutable settings of one LED pattern, whose fourteen-byte wire form AudioCommand reads and writes
 * field by field; colour holds one of the COLOUR_ constants, and only colour and onDuration are
 * public.
 */
package com.melvanex.android.gaia;

public final class LedPattern {
    public static final byte COLOUR_ALTER = 3;
    public static final byte COLOUR_BOTH = 4;
    public static final byte COLOUR_LED_A = 1;
    public static final byte COLOUR_LED_B = 2;
    public static final int EVENT_A2DP_DISCONNECTED = 155770;
    public static final int STATE_INCOMING_CALL_ESTABLISH = 65541;
    private static final String TAG = LedPattern.class.getSimpleName();

    public byte colour;
    public short onDuration;
    short offDuration;
    short repeatInterval;
    short fadeDuration;
    byte intensityA;
    byte intensityB;
    byte rampA;
    byte rampB;
    boolean enabled;

    LedPattern() {
    }
}
