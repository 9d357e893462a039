package com.melvanex.android.core;

import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Each run() delivers at most one queued update, oldest first. One run is needed per queued
 * update.
 */
public abstract class CoreClient$Callback implements Runnable {
   Set ids;
   private final Queue pending = new ConcurrentLinkedQueue();

   /**
    * Queues at most one entry per call, and only when update equals one of the ids. A callback
    * without ids never queues.
    */
   protected final boolean enqueueIfSubscribed(int update, CoreStatus status) {
      boolean subscribed;
      if(this.ids != null && !this.ids.isEmpty()) {
         boolean matched = false;
         Iterator iterator = this.ids.iterator();

         while(true) {
            if(!iterator.hasNext()) {
               subscribed = matched;
               break;
            }

            int id = ((Integer)iterator.next()).intValue();
            if(id == update) {
               matched = true;
            } else {
               matched = false;
            }

            if(matched) {
               Queue queue = this.pending;
               CoreClient$PendingUpdate pendingUpdate = new CoreClient$PendingUpdate(update, status, (byte)0);
               queue.add(pendingUpdate);
               subscribed = matched;
               break;
            }
         }
      } else {
         subscribed = false;
      }

      return subscribed;
   }

   protected abstract void onUpdated(int update, CoreStatus status);

   public final void run() {
      if(!this.pending.isEmpty()) {
         CoreClient$PendingUpdate pendingUpdate = (CoreClient$PendingUpdate)this.pending.poll();
         if(pendingUpdate != null) {
            this.onUpdated(pendingUpdate.id, pendingUpdate.status);
         }
      }

   }
}
