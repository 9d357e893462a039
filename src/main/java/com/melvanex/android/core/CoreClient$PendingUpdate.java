package com.melvanex.android.core;

/**
 * Pairs an update id with the status it was raised with. The same status reference is kept.
 */
final class CoreClient$PendingUpdate {
   final int id;
   final CoreStatus status;

   private CoreClient$PendingUpdate(int id, CoreStatus status) {
      this.id = id;
      this.status = status;
   }

   // Package-visible constructor; the marker argument is ignored.
   CoreClient$PendingUpdate(int id, CoreStatus status, byte unused) {
      this(id, status);
   }
}
