package com.melvanex.android.lib;

public final class R$string {
    /**
     * Not final, so callers read the value at runtime instead of inlining it.
     */
    public static int bt_not_supported = 2130837504;
}
