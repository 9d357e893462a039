/*
 * Byte codes for a recognised speech word: unrecognised, no or yes.
 */
package com.melvanex.android.gaia;

public final class Speech {
    public static final byte NO = 1;
    public static final byte UNRECOGNISED = 0;
    public static final byte YES = 2;
}
