/*
 * Collects small helpers for the rest of the package: API-level flags computed once from the
 * running SDK version, logging hooks, null-aware equality, conversion between bytes and uppercase
 * hex text, and appending a line to a file in the public Documents directory. Hex encoding writes
 * into a static char buffer that lives between calls and is shared by every caller, and only the
 * returned String leaves the method.
 */
package com.melvanex.android.core;

import android.os.Build;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Some commonly used utilities
 */
@SuppressWarnings("StaticNonFinalField")
public final class CoreUtil {

    /**
     * BELOW_ flags test strictly below the named release, while HAS_ flags test above the previous
     * version code, so HAS_HONEYCOMB is true on Honeycomb itself and on every later release.
     */
    public static final boolean BELOW_HONEYCOMB = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;

    public static final boolean BELOW_JELLYBEAN = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;

    public static final boolean HAS_HONEYCOMB = Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1;

    public static final boolean HAS_ICS = Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2;

    public static final boolean HAS_JBMR2 = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1;

    public static final boolean HAS_KITKAT = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2;

    public static final boolean HAS_LOLLIPOP = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH;

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private static char[] hexBuffer;

    /**
     * The logging hooks have empty bodies, so every call to them, including those on error paths
     * elsewhere, has no effect.
     */
    public static void logInfo() {

    }

    public static void logError() {

    }

    public static void logDebug() {

    }

    public static void log() {

    }

    public static void reportError() {

    }

    /**
     * Two nulls count as equal; a null first argument against a non-null second gives false, and
     * otherwise the result is objectA.equals(objectB).
     */
    public static boolean isEquals(final Object objectA, final Object objectB) {
        return objectA == null ? objectB == null : objectA.equals(objectB);
    }

    public static CharSequence bytesToString(final byte[] bytes) {
        // A null array is passed on with length -1, which makes the overload return null.
        return CoreUtil.bytesToString(bytes, bytes == null ? -1 : bytes.length);
    }

    /**
     * Encodes the first length bytes as two uppercase hex digits each, for example {0x1F, (byte)
     * 0xA0} with length 2 gives "1FA0"; a null array or a length of zero or less returns null.
     */
    public static CharSequence bytesToString(final byte[] bytes, final int length) {
        if (bytes != null && length > 0) {
            final int strLen = length * 2;

            // The buffer only grows, so a later shorter call reuses the larger array and reads
            // back just strLen characters.
            if (CoreUtil.hexBuffer == null || strLen > CoreUtil.hexBuffer.length) {
                CoreUtil.hexBuffer = new char[strLen];
            }

            for (int i = 0, j = 0; i < length; ++i) {
                final int v = bytes[i];

                // v is the sign-extended byte, so masking after the shift is what keeps the digit
                // index in 0..15: (byte) 0xA0 is -96, and (-96 >>> 4) & 0x0F is 0xA.
                CoreUtil.hexBuffer[j++] = CoreUtil.HEX_DIGITS[v >>> 4 & 0x0F];
                CoreUtil.hexBuffer[j++] = CoreUtil.HEX_DIGITS[v & 0x0F];
            }

            final String hex = String.valueOf(CoreUtil.hexBuffer, 0, strLen);

            // Results longer than 127 characters, that is more than 63 input bytes, drop the
            // shared buffer after use so a large array is not held.
            if (strLen > Byte.MAX_VALUE) {
                CoreUtil.hexBuffer = null;
            }

            return hex;
        }

        return null;
    }

    /**
     * Reads two characters per byte and ignores a trailing odd character, so "1FA0" gives {0x1F,
     * (byte) 0xA0}; a null input returns null.
     */
    public static byte[] stringToBytes(final CharSequence buffer) {
        byte[] bytes = null;

        if (buffer != null) {
            bytes = new byte[buffer.length() / 2];

            for (int i = 0, j = 0; i < bytes.length; ++i) {
                bytes[i] = (byte) ((Character.digit(buffer.charAt(j++), 16) << 4 | Character.digit(buffer.charAt(j++), 16)) & 0xFF);
            }
        }

        return bytes;
    }

    /**
     * Appends text and a newline in UTF-8 to logName under the public Documents directory,
     * creating that directory when needed; nothing is written unless external storage is mounted
     * writable, and I/O errors are printed, not thrown.
     */
    public static void writeLog(final String logName, final CharSequence text) {
        final String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
            final File documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);

            if (documentsDir.exists() || documentsDir.mkdirs()) {
                BufferedWriter writer = null;

                try {
                    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(documentsDir, logName), true), "UTF-8"));

                    writer.append(text);
                    writer.newLine();
                } catch (final IOException ex) {
                    ex.printStackTrace();
                } finally {
                    // Closing in finally releases the file even when the append itself failed.
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (final IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
