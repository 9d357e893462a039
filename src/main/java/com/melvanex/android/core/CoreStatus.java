/*
 * Parcelable base for a device's battery level, charger state and charged flag, plus optional
 * extension parcelables looked up by int key.
 */
package com.melvanex.android.core;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

public abstract class CoreStatus implements Parcelable {
   private SparseArray extensions;
   private byte batteryLevel;
   private byte chargerState;
   private boolean charged;

   public int describeContents() {
      return 0;
   }

   public byte getBatteryLevel() {
      return this.batteryLevel;
   }

   public byte getChargerState() {
      return this.chargerState;
   }

   /**
    * Returns null when no extension map exists yet or the key is absent.
    */
   public Parcelable getExtention(int key) {
      Parcelable extension;
      if(this.extensions == null) {
         extension = null;
      } else {
         extension = (Parcelable)this.extensions.get(key);
      }

      return extension;
   }

   public boolean isCharged() {
      return this.charged;
   }

   protected void setCharged(boolean charged) {
      this.charged = charged;
   }

   protected void setChargerState(byte chargerState) {
      this.chargerState = chargerState;
   }

   @SuppressLint({"DefaultLocale"})
   public String toString() {
      String format = "[batteryLevel=%d, chargerState=%d, isCharged=%b]";
      return String.format(format, this.batteryLevel, this.chargerState, this.charged);
   }

   public void writeToParcel(Parcel parcel, int flags) {
      // Three bytes in this order: charged as 1 or 0, battery level, charger state. Extensions are
      // not written, so a reader must take exactly these bytes in the same order.
      parcel.writeByte((byte)(this.charged ? 1 : 0));
      parcel.writeByte(this.batteryLevel);
      parcel.writeByte(this.chargerState);
   }

   /**
    * Named values for the charger state and battery level bytes.
    */
   public static final class Battery {
      public static final byte CHARGER_CHARGED = 3;
      public static final byte CHARGER_CONNECTED = 1;
      public static final byte CHARGER_DISCONNECTED = 2;
      public static final byte LEVEL_AVG = 3;
      public static final byte LEVEL_HIGH = 4;
      public static final byte LEVEL_LOW = 2;
      public static final byte LEVEL_WEAK = 0;
   }
}
