package com.melvanex.android.lib;

public final class R {
    /**
     * Empty: no attribute ids are declared here.
     */
    public static final class attr {
    }

    public static final class string {
        /**
         * Not final, so callers read the value at runtime instead of inlining it.
         */
        public static int bt_not_supported = 2130837504;
    }
}
