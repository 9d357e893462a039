package com.melvanex.android.core;

/**
 * Level and charger codes overlap, so 3 means LEVEL_AVG or CHARGER_CHARGED depending on the field.
 */
public final class CoreStatus$Battery {
   public static final byte CHARGER_CHARGED = 3;
   public static final byte CHARGER_CONNECTED = 1;
   public static final byte CHARGER_DISCONNECTED = 2;
   public static final byte LEVEL_AVG = 3;
   public static final byte LEVEL_HIGH = 4;
   public static final byte LEVEL_LOW = 2;
   public static final byte LEVEL_WEAK = 0;
}
