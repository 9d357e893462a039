/*
 * Turns a Bluetooth vendor-specific headset event intent into an event object. fromIntent reads
 * the argument array and the device from the intent and checks the type string at index 0. It
 * builds a BatteryEvent only for "BATTERY". Any other type and any parse failure yield null. The
 * static helpers turn indexing, casting and null errors into EventParseException, so callers need
 * to catch only that one checked type.
 */
package com.velnenor.smartconnect.accessorybatterymonitor.usage;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Intent;

/**
 * Base class for vendor specific headset events.
 */
public class HeadsetEvent {

    public final BluetoothDevice device;

    public final String eventType;

    /**
     * Instantiate an HeadsetEvent.
     *
     * @param deviceRef - device. Must present in instance.
     */
    HeadsetEvent(BluetoothDevice deviceRef) {
        device = deviceRef;
        // Fixed to "BATTERY" for every instance, whatever the arguments say.
        eventType = "BATTERY";
    }

    /**
     * Returns 0 instead of throwing when the charging argument is absent, null or not an Integer.
     */
    static int getChargingParam(Object[] eventParams) {
        int ret = 0;
        try {
            ret = getIntParam(eventParams, BatteryEvent.CHARGING_IX, "");
        } catch (EventParseException ignored) {
            // invalid param
        }
        return ret;
    }

    /**
     * Unboxing a null element raises the NullPointerException that is caught below.
     */
    static int getIntParam(Object[] eventParams, int index, String name) throws EventParseException {
        int ret;
        try {
            ret = ((Integer) eventParams[index]).intValue();
        } catch (IndexOutOfBoundsException e) {
            throw new EventParseException(name + " expected at index " + index
                    + " but params length is " + eventParams.length, e);
        } catch (ClassCastException e) {
            throw new EventParseException(name + " expected to be integer at index " + index + " but was not", e);
        } catch (NullPointerException e) {
            throw new EventParseException(name + " expected to be integer at index " + index + " but was null", e);
        }
        return ret;
    }

    /**
     * Creates a HeadsetEvent from the given Bluetooth intent.
     * Returns null if parsing fails.
     *
     * @param intent - Bluetooth intent
     * @return coded event, or null
     */
    public static HeadsetEvent fromIntent(Intent intent) {
        Object[] eventParams = (Object[])
                intent.getExtras().get(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);
        HeadsetEvent event = null;
        // A null or empty argument array returns null without looking up the device.
        if (eventParams != null && eventParams.length != 0) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null) {
                return null;
            }
            try {
                // A non-String at index 0 throws and is caught below. A null at index 0 casts to
                // null, fails the equals check and also leaves the result null.
                if (BatteryEvent.EVENT_TYPE.equals(getEventType(eventParams))) {
                    event = new BatteryEvent(device, eventParams);
                }
            } catch (EventParseException ignored) {
                // not a valid event
            }
        }
        return event;
    }

    private static String getEventType(Object[] eventParams) throws EventParseException {
        try {
            return (String) eventParams[BatteryEvent.EVENT_TYPE_IX];
        } catch (IndexOutOfBoundsException e) {
            throw new EventParseException("Event type expected at index 0 but params length is "
                    + eventParams.length, e);
        } catch (ClassCastException e) {
            throw new EventParseException("Event type expected to be integer at index 0 but was not", e);
        }
    }
}
