package com.melvanex.android.core;

import android.bluetooth.BluetoothProfile;
import android.util.SparseArray;

/**
 * Holds profile proxies by profile type as the adapter connects them, and drops each one on
 * disconnect.
 */
final class CoreManager$ProfileListener implements BluetoothProfile.ServiceListener {
   SparseArray profiles;

   private CoreManager$ProfileListener() {
      this.profiles = new SparseArray(2);
   }

   // Package-visible constructor for CoreManager; the marker argument is ignored.
   CoreManager$ProfileListener(byte unused) {
      this();
   }

   public final void onServiceConnected(int profileType, BluetoothProfile profile) {
      // A reconnect replaces the stored proxy for that type.
      this.profiles.put(profileType, profile);
   }

   public final void onServiceDisconnected(int profileType) {
      BluetoothProfile profile = (BluetoothProfile)this.profiles.get(profileType);
      if(profile != null) {
         this.profiles.delete(profileType);
      }

   }
}
