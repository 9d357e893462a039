/*
 * Indices into the three-byte default-volume array that AudioCommand sends.
 */
package com.melvanex.android.gaia;

public final class VolumeType {
    public static final byte MUSIC = 2;
    public static final byte TONE = 0;
    public static final byte VOICE = 1;
}
