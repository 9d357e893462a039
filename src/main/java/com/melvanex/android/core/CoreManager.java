/*
 * Process-wide singleton that tracks Bluetooth clients and the headset and A2DP profile proxies.
 * Clients register themselves in a static table keyed by getKey, and their sessions get the shared
 * StateHandler, which broadcasts connection states through a LocalBroadcastManager. getInstance
 * must be called with a context before receivers can be added or the proxies exist, because it
 * resolves the adapter, requests both proxies and sets the broadcast manager. Connection queries
 * and disconnects go through those proxies, and onDestroy closes proxies, client sessions or both
 * depending on the mode.
 */
package com.melvanex.android.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.widget.Toast;

import com.melvanex.android.lib.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public final class CoreManager {
   private static final String TAG;
   public static final String ACTION_BLUETOOTH_STATE = "com.melvanex.android.action.BLUETOOTH_STATE";
   /**
    * Modes for onDestroy: CLOSE_ALL does both the proxy and the connection work, CLOSE_PROXY only
    * closes proxies, CLOSE_CONNECTIONS only ends client sessions.
    */
   public static final int CLOSE_ALL = 809985;
   public static final int CLOSE_CONNECTIONS = 809987;
   public static final int CLOSE_PROXY = 809986;
   public static final String EXTRA_ADDRESS = "address";
   public static final String EXTRA_PREVIOUS_STATE = "previous_state";
   public static final String EXTRA_STATE = "state";
   /**
    * Clients by key; Hashtable rejects null keys, so getKey must not return null when a client
    * registers.
    */
   private static final Hashtable clients = new Hashtable(1);
   /**
    * Created lazily by ensureInstance, getAdapter or getInstance.
    */
   private static CoreManager instance;
   private BluetoothAdapter adapter;
   private boolean hasBluetooth;
   private ProfileListener profileListener;
   /**
    * Hash of the application context last used for setup; getInstance repeats the setup only when
    * it changes.
    */
   private int contextHash;
   private StateHandler stateHandler;

   static {
      TAG = CoreManager.class.getSimpleName();
   }

   private CoreManager() {
      this.stateHandler = new StateHandler();
      this.profileListener = new ProfileListener();
   }

   public static CoreClient getClient(CharSequence key) {
      return (CoreClient)clients.get(key);
   }

   static CoreManager ensureInstance() {
      if(instance == null) {
         instance = new CoreManager();
      }

      return instance;
   }

   // Calls the profile method by name, unless the device already is in the requested state.
   private boolean handleProfileState(BluetoothProfile profile, String methodName, BluetoothDevice device) {
      boolean result;
      if(profile == null || device == null) {
         CoreUtil.log();
         return false;
      } else {
         String address = device.getAddress();
         int connectionState = profile.getConnectionState(device);
         // A connect on a device that is not disconnected only broadcasts its current state, and
         // succeeds only if it is already connected.
         if("connect".equals(methodName) && connectionState != BluetoothProfile.STATE_DISCONNECTED) {
            CoreUtil.log();
            this.stateHandler.broadcastState(address, connectionState, BluetoothProfile.STATE_DISCONNECTED);
            return connectionState == BluetoothProfile.STATE_CONNECTED;
         } else if("disconnect".equals(methodName) && connectionState != BluetoothProfile.STATE_CONNECTED) {
            CoreUtil.log();
            this.stateHandler.broadcastState(address, connectionState, BluetoothProfile.STATE_CONNECTED);
            return connectionState == BluetoothProfile.STATE_DISCONNECTED;
         } else {
            try {
               // The method taking one BluetoothDevice is looked up by name on the proxy's runtime
               // class; a missing method or any thrown exception yields false.
               result = ((Boolean)profile.getClass().getMethod(methodName, new Class[]{BluetoothDevice.class}).invoke(profile, new Object[]{device})).booleanValue();
            } catch (Exception error) {
               CoreUtil.log();
               result = false;
            }

            return result;
         }
      }
   }

   static boolean unregisterClient(CoreClient client) {
      return clients.remove(client.getKey()) != null;
   }

   /**
    * Also creates the singleton if needed; when the adapter is first fetched here, hasBluetooth
    * follows whether a default adapter exists.
    */
   public static BluetoothAdapter getAdapter() {
      if(instance == null) {
         instance = new CoreManager();
      }

      BluetoothAdapter adapter = instance.adapter;
      if(adapter == null) {
         adapter = BluetoothAdapter.getDefaultAdapter();
         instance.adapter = adapter;
         instance.hasBluetooth = adapter != null;
      }

      return adapter;
   }

   public static CoreManager getInstance(Context context) {
      // Reducing to the application context keeps the hash the same across activities, so setup is
      // not repeated for each activity.
      if(context instanceof ContextWrapper) {
         context = ((ContextWrapper)context).getApplicationContext();
      }

      if(instance == null) {
         instance = new CoreManager();
      }

      if(context != null && context.hashCode() != instance.contextHash) {
         CoreManager current = instance;
         current.contextHash = context.hashCode();
         // The package feature decides hasBluetooth here; without it no adapter is looked up.
         current.hasBluetooth = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
         if(current.adapter == null) {
            if(!current.hasBluetooth) {
               CoreUtil.log();
               current.adapter = null;
            } else if(CoreUtil.HAS_JBMR2) {
               Object service = context.getSystemService(Context.BLUETOOTH_SERVICE);
               if(service instanceof BluetoothManager) {
                  current.adapter = ((BluetoothManager)service).getAdapter();
               } else {
                  current.adapter = BluetoothAdapter.getDefaultAdapter();
               }
            } else {
               current.adapter = BluetoothAdapter.getDefaultAdapter();
            }
         }

         // The listener collects the headset (1) and A2DP (2) proxies that isConnected,
         // disconnectDevice and onDestroy read.
         if(current.adapter != null) {
            current.adapter.getProfileProxy(context, current.profileListener, BluetoothProfile.HEADSET);
            current.adapter.getProfileProxy(context, current.profileListener, BluetoothProfile.A2DP);
         }

         // Set on every setup so the state handler and addStateUpdateReceiver use the current
         // context's local broadcasts.
         current.stateHandler.setBroadcastManager(LocalBroadcastManager.getInstance(context));
      }

      return instance;
   }

   /**
    * Returns null when address is null or no singleton exists yet. A missing adapter is refetched
    * from the default, and hasBluetooth then gates the lookup.
    */
   public static BluetoothDevice getRemoteDevice(CharSequence address) {
      BluetoothDevice device;
      if(address != null && instance != null) {
         if(instance.adapter == null) {
            CoreUtil.log();
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            CoreManager current = instance;
            current.hasBluetooth = defaultAdapter != null;
            current.adapter = defaultAdapter;
         }

         String addressText;
         if(address instanceof String) {
            addressText = address.toString();
         } else {
            addressText = String.valueOf(address);
         }

         if(instance.hasBluetooth) {
            device = instance.adapter.getRemoteDevice(addressText);
         } else {
            device = null;
         }
      } else {
         CoreUtil.log();
         device = null;
      }

      return device;
   }

   final void registerClient(CoreClient client) {
      // Every client session shares the one StateHandler. A client registered under an existing
      // key replaces the earlier one in the table.
      client.getSession().setHandler(this.stateHandler);
      clients.put(client.getKey(), client);
   }

   @TargetApi(11)
   protected final void disconnectDevice(CharSequence address, byte connectionState) {
      // BluetoothProfile proxies need API 11, so older systems only log.
      if(CoreUtil.BELOW_HONEYCOMB) {
         CoreUtil.log();
      } else if(connectionState == 2) {
         this.stateHandler.broadcastState(address, BluetoothProfile.STATE_DISCONNECTING, BluetoothProfile.STATE_CONNECTED);
      } else {
         BluetoothDevice device = getRemoteDevice(address);
         BluetoothProfile headsetProfile = (BluetoothProfile)this.profileListener.profiles.get(BluetoothProfile.HEADSET);
         // Both proxies are asked: the headset result is stored first and the A2DP call comes
         // first in the condition, so short-circuiting skips neither. A later state is scheduled
         // on the handler if either reports success.
         boolean headsetDisconnected = this.handleProfileState(headsetProfile, "disconnect", device);
         BluetoothProfile a2dpProfile = (BluetoothProfile)this.profileListener.profiles.get(BluetoothProfile.A2DP);
         if(this.handleProfileState(a2dpProfile, "disconnect", device) || headsetDisconnected) {
            this.stateHandler.scheduleState(address, BluetoothProfile.STATE_DISCONNECTING, 2, 3000);
         }

      }
   }

   public final void addStateUpdateReceiver(StateUpdateReceiver receiver) {
      if(this.stateHandler == null) {
         CoreUtil.log();
      } else {
         // Null until getInstance has run with a context; then the receiver is not registered.
         LocalBroadcastManager broadcastManager = this.stateHandler.getBroadcastManager();
         if(broadcastManager == null) {
            CoreUtil.log();
         } else {
            broadcastManager.registerReceiver(receiver, StateUpdateReceiver.createFilter());
         }
      }
   }

   /**
    * Returns true when the user was told Bluetooth is unsupported or the enable request was
    * started, whose result arrives in the activity under requestCode. Returns false when the
    * adapter is already on.
    */
   public final boolean askForBluetooth(Activity activity, int requestCode) {
      boolean asked = true;
      if(!this.hasBluetooth) {
         CoreUtil.log();
         Toast.makeText(activity, R.string.bt_not_supported, Toast.LENGTH_SHORT).show();
      } else {
         if(this.adapter.isEnabled()) {
            asked = false;
            return asked;
         }

         Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
         activity.startActivityForResult(intent, requestCode);
      }

      return asked;
   }

   /**
    * Null until the headset proxy requested in getInstance has connected.
    */
   public final BluetoothProfile getPrimaryProfile() {
      return (BluetoothProfile)this.profileListener.profiles.get(BluetoothProfile.HEADSET);
   }

   public final boolean isConnected(CharSequence address) {
      boolean connected = false;
      // Without profile proxies, the first client whose address equals the given one decides,
      // through whether its session is connected.
      if(CoreUtil.BELOW_HONEYCOMB) {
         CoreUtil.log();
         Iterator iterator = clients.values().iterator();

         CoreClient client;
         // Mismatches continue; the loop leaves with the matching client, or with null once the
         // table runs out.
         while(true) {
            if(iterator.hasNext()) {
               client = (CoreClient)iterator.next();
               if(!address.equals(client.getAddress())) {
                  continue;
               }
            } else {
               client = null;
            }

            break;
         }

         if(client != null && client.isOpened()) {
            connected = true;
         }
      } else {
         BluetoothDevice device = getRemoteDevice(address);
         if(device == null) {
            CoreUtil.log();
         } else {
            // A missing headset proxy counts as not connected.
            BluetoothProfile headsetProfile = (BluetoothProfile)this.profileListener.profiles.get(BluetoothProfile.HEADSET);
            if(headsetProfile == null) {
               CoreUtil.log();
               connected = false;
            } else {
               connected = headsetProfile.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED;
            }

            BluetoothProfile a2dpProfile = (BluetoothProfile)this.profileListener.profiles.get(BluetoothProfile.A2DP);
            if(a2dpProfile == null) {
               CoreUtil.log();
            } else {
               // When an A2DP proxy exists, a connection on either profile counts.
               connected = connected || a2dpProfile.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED;
            }
         }
      }

      return connected;
   }

   public final void onDestroy(int mode) {
      if(mode == CLOSE_ALL || mode == CLOSE_PROXY) {
         if(!this.hasBluetooth) {
            CoreUtil.log();
         } else {
            // getAdapter returns the cached adapter or fetches one, so each open proxy can be
            // closed and dropped from the listener.
            BluetoothAdapter bluetoothAdapter = getAdapter();
            BluetoothProfile headsetProfile = (BluetoothProfile)this.profileListener.profiles.get(BluetoothProfile.HEADSET);
            if(headsetProfile != null) {
               bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headsetProfile);
               this.profileListener.profiles.remove(BluetoothProfile.HEADSET);
            }

            BluetoothProfile a2dpProfile = (BluetoothProfile)this.profileListener.profiles.get(BluetoothProfile.A2DP);
            if(a2dpProfile != null) {
               bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
               this.profileListener.profiles.remove(BluetoothProfile.A2DP);
            }
         }
      }

      if(mode == CLOSE_ALL || mode == CLOSE_CONNECTIONS) {
         // A copy is iterated because endSession ends in reset, which removes the client from the
         // table; walking the live Hashtable view would throw ConcurrentModificationException.
         Iterator iterator = new ArrayList(clients.values()).iterator();

         while(iterator.hasNext()) {
            CoreClient client = (CoreClient)iterator.next();
            client.endSession();
         }
      }

   }

   public final void removeStateUpdateReceiver(StateUpdateReceiver receiver) {
      LocalBroadcastManager broadcastManager = this.stateHandler.getBroadcastManager();

      try {
         // Any exception is logged, including the NullPointerException when getInstance never set
         // a broadcast manager.
         broadcastManager.unregisterReceiver(receiver);
      } catch (Exception error) {
         CoreUtil.log();
      }
   }

   public final void setEnabled(boolean enabled) {
      if(!this.hasBluetooth) {
         CoreUtil.log();
      } else {
         boolean currentlyEnabled = this.adapter.isEnabled();
         // True only when the requested state differs from the current one: enabled=true while off
         // gives (true || false) && (false || true), so enable runs; matching states make one side
         // false and nothing is called.
         if((!currentlyEnabled || !enabled) && (currentlyEnabled || enabled)) {
            if(enabled) {
               this.adapter.enable();
            } else {
               this.adapter.disable();
            }
         }
      }
   }

   /**
    * Receives the proxies requested in getInstance and keeps them by profile type until the
    * service disconnects or onDestroy removes them.
    */
   static final class ProfileListener implements BluetoothProfile.ServiceListener {
      SparseArray profiles;

      ProfileListener() {
         this.profiles = new SparseArray(2);
      }

      public final void onServiceConnected(int profileType, BluetoothProfile profile) {
         this.profiles.put(profileType, profile);
      }

      public final void onServiceDisconnected(int profileType) {
         BluetoothProfile profile = (BluetoothProfile)this.profiles.get(profileType);
         if(profile != null) {
            this.profiles.delete(profileType);
         }

      }
   }
}
