/*
 * Base for one device link: each instance registers itself with CoreManager under getKey when
 * constructed and talks through a BluetoothConnection that getSession creates on first use.
 * Outgoing commands are turned into bytes by the CoreProtocol that findHandler returns, then
 * either written at once by send or collected by batch until execute flushes them as one write.
 * Incoming packets enter dispatch, where the handler updates the status and the session notifies
 * subscribed callbacks. endSession disconnects and releases the session, then reset drops status,
 * callbacks, registration and buffered bytes.
 */
package com.melvanex.android.core;

import android.util.SparseArray;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.util.ByteArrayBuffer;

public abstract class CoreClient {
   private static final String tag;
   /**
    * Handler table shared by every client, keyed by short id.
    */
   private static final SparseArray handlers;
   private CoreStatus status;
   private BluetoothConnection session;
   private ByteArrayBuffer buffer;
   private final CharSequence address;
   /**
    * This same set is handed to the session on each notification, so later adds and removes affect
    * it.
    */
   private final Set callbacks;

   static {
      tag = CoreClient.class.getSimpleName();
      handlers = new SparseArray(1);
   }

   public CoreClient(CharSequence address) {
      this.address = address;
      this.callbacks = new HashSet(1);
      // registerClient calls getKey and getSession from this constructor, so a subclass's getKey
      // runs before the subclass's own fields are assigned.
      CoreManager.ensureInstance().registerClient(this);
   }

   public static CoreProtocol getHandler(short id) {
      return (CoreProtocol)handlers.get(id);
   }

   /**
    * Null handlers are ignored; a second handler for the same id replaces the first, and the
    * handler is returned so registration can be chained.
    */
   public static CoreProtocol registerHandler(short id, CoreProtocol handler) {
      if(handler != null) {
         handlers.put(id, handler);
      }

      return handler;
   }

   protected abstract CoreProtocol findHandler(long command);

   /**
    * Lazily built; the first call comes from the constructor through registerClient.
    */
   protected final CoreConnection getSession() {
      if(this.session == null) {
         this.session = new BluetoothConnection(this);
      }

      return this.session;
   }

   /**
    * The handler first checks the event with the packet's first byte, or -128 when data is null;
    * only if it accepts does processPacket turn the packet and current status into an update id.
    * Callbacks are notified only when at least one is registered and the handler agrees for that
    * update.
    */
   public final void dispatch(long command, byte[] data) {
      CoreProtocol handler = this.findHandler(command);
      if(handler == null) {
         CoreUtil.log();
      } else {
         byte code;
         if(data == null) {
            code = -128;
         } else {
            code = data[0];
         }

         if(!handler.handleEvent(command, code)) {
            CoreUtil.log();
         } else {
            CoreStatus currentStatus = this.getStatus();
            int update = handler.processPacket(currentStatus, data);
            boolean notify = !this.callbacks.isEmpty() && handler.shouldNotify(update, currentStatus);

            if(notify) {
               this.getSession().notifyCallbacks(update, currentStatus, this.callbacks);
               return;
            }
         }
      }

   }

   public final void setStatus(CoreStatus status) {
      this.status = status;
   }

   protected abstract void onData(byte[] data, int length);

   /**
    * Ids accumulate across calls in the callback's own set, so duplicates collapse. Calling with
    * no ids still adds the callback, but enqueueIfSubscribed never matches a callback whose id set
    * is null or empty.
    */
   public final void addCallback(Callback callback, int ... ids) {
      if(callback != null) {
         if(ids != null && ids.length != 0) {
            if(callback.ids == null) {
               callback.ids = new HashSet(ids.length);
            }

            int count = ids.length;
            int index = 0;

            while(true) {
               if(index >= count) {
                  break;
               }

               int id = ids[index];
               callback.ids.add(Integer.valueOf(id));
               ++index;
            }
         }

         this.callbacks.add(callback);
      }
   }

   protected abstract CharSequence getKey();

   public final void batch(int command, Object ... args) {
      // The int command is widened as unsigned, so -1 becomes 4294967295 rather than -1L.
      CoreProtocol handler = this.findHandler(command & 4294967295L);
      if(handler == null) {
         CoreUtil.log();
      } else {
         // Built against the current status, which may still be null; a null message adds nothing.
         byte[] data = handler.buildMessage(command, this.status, args);
         if(data != null) {
            if(this.buffer == null) {
               // The first message's length only sets the starting capacity; later appends grow
               // the buffer.
               this.buffer = new ByteArrayBuffer(data.length);
            }

            this.buffer.append(data, 0, data.length);
         }

      }
   }

   public final void beginSession() {
      this.getSession().connect();
   }

   protected final CharSequence getAddress() {
      return this.address;
   }

   /**
    * Besides dropping this client's state, a successful unregister empties the static handler
    * table, which affects every other client too.
    */
   final void reset() {
      if(this.status != null) {
         this.status = null;
      }

      this.callbacks.clear();
      CoreManager.ensureInstance();
      if(CoreManager.unregisterClient(this)) {
         handlers.clear();
      }

      if(this.buffer != null) {
         this.buffer.clear();
         this.buffer = null;
      }

   }

   public final void endSession() {
      // getSession creates a connection if none exists, so this is never null here; the field
      // keeps the released connection, and a later getSession returns that same object.
      CoreConnection currentSession = this.getSession();
      if(currentSession != null) {
         currentSession.disconnect();
         currentSession.release();
      }

      this.reset();
   }

   /**
    * All batched bytes go out as one write with delay 0. An empty buffer writes nothing.
    */
   public final void execute() {
      if(this.buffer != null && this.buffer.length() > 0) {
         CoreConnection currentSession = this.getSession();
         byte[] data = this.buffer.toByteArray();
         currentSession.enqueueWrite(data, (short)0);
         // The buffer is emptied but kept, so the next batch reuses its storage.
         this.buffer.clear();
      }

   }

   public CoreStatus getStatus() {
      return this.status;
   }

   public boolean isOpened() {
      CoreConnection currentSession = this.getSession();
      return currentSession != null && currentSession.isConnected();
   }

   /**
    * For a callback with ids {1, 2}: removing 1 leaves {2} and keeps it registered; removing 2
    * then empties the set, nulls it and drops the callback. Called with no ids, a callback that
    * still has ids stays.
    */
   public final void removeCallback(Callback callback, int ... ids) {
      if(callback != null) {
         // A callback without ids is removed at once; otherwise only after its last id is gone.
         boolean remove = callback.ids == null || callback.ids.size() == 0;

         if(!remove) {
            if(ids != null && ids.length != 0) {
               int count = ids.length;
               int index = 0;

               while(true) {
                  if(index >= count) {
                     remove = callback.ids.isEmpty();
                     if(remove) {
                        callback.ids = null;
                     }
                     break;
                  }

                  int id = ids[index];
                  callback.ids.remove(Integer.valueOf(id));
                  ++index;
               }
            } else {
               remove = false;
            }
         }

         if(remove) {
            this.callbacks.remove(callback);
         }

      }
   }

   /**
    * Writes immediately with the handler's timeout as the retry delay, unlike batch().
    */
   public final void send(int command, Object ... args) {
      CoreProtocol handler = this.findHandler(command & 4294967295L);
      if(handler == null) {
         CoreUtil.log();
      } else {
         byte[] data = handler.buildMessage(command, this.status, args);
         if(data != null) {
            CoreConnection currentSession = this.getSession();
            currentSession.enqueueWrite(data, handler.getTimeout());
         }

      }
   }

   /**
    * Each matched update is queued and each run delivers at most one, oldest first, so one run is
    * needed per queued update; the concurrent queue lets queuing and running happen on different
    * threads.
    */
   public abstract static class Callback implements Runnable {
      Set ids;
      private final Queue pending = new ConcurrentLinkedQueue();

      /**
       * Returns true and queues exactly one PendingUpdate when update is among the ids, stopping
       * at the first match.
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
               matched = id == update;

               if(matched) {
                  this.pending.add(new PendingUpdate(update, status));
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
            PendingUpdate pendingUpdate = (PendingUpdate)this.pending.poll();
            if(pendingUpdate != null) {
               this.onUpdated(pendingUpdate.id, pendingUpdate.status);
            }
         }

      }
   }

   static final class PendingUpdate {
      final int id;
      final CoreStatus status;

      PendingUpdate(int id, CoreStatus status) {
         this.id = id;
         this.status = status;
      }
   }
}
