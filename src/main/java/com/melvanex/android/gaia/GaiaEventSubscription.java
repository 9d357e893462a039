/*
 * Builds the notification register, cancel and get requests and turns notification replies and
 * pushed events into GaiaStatus fields. buildMessage fills the shared payload and hands it to
 * buildAddRequest, buildRemoveRequest or buildRemoveEvents, which frame it with buildPacket and
 * may append a second framed packet. subscribedEvents is the local view of registered user-action
 * ids: the request builders change it as requests are built, and processPacket drops it when a
 * cancel reply arrives. parseEvent stores the event type in pendingType, and shouldNotify must run
 * after it for the same event, because it reads and then clears that type.
 */
package com.melvanex.android.gaia;

import com.melvanex.android.core.CoreStatus;
import com.melvanex.android.core.CoreUtil;

import java.util.HashSet;
import java.util.Set;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Tracks subscribed event ids in subscribedEvents; null means nothing is subscribed, and
 * processPacket resets it to null after a 671746 reply.
 */
final class GaiaEventSubscription extends GaiaPacket {

    private static final String tag = GaiaEventSubscription.class.getSimpleName();

    /**
     * Ids that parseEvent reports as a charger connection; buildAddRequest and buildRemoveRequest
     * add or drop them in the set, scanning from the last entry.
     */
    private static final short[] eventIds = {
            0x6020,
            0x6053,
            0x6054,
            0x6055,
            0x6056
    };

    /**
     * Every payload built by buildMessage starts with these three bytes; with the command byte
     * they make four bytes, which buildPacket leaves out of the length it writes.
     */
    private static final byte[] header = { 0, 10, 0x40 };

    /**
     * Raw set of boxed Short ids; a short passed to contains, add or remove is boxed to Short, so
     * lookups match values added as short.
     */
    private Set subscribedEvents;
    /**
     * Written by parseEvent and reset to 0 by shouldNotify, so it only describes the event parsed
     * last.
     */
    private byte pendingType;

    /**
     * Reads the event type at index and the bytes after it; pendingType keeps the type for
     * shouldNotify.
     */
    private void parseEvent(byte[] packet, int index, GaiaStatus status) {
        byte type = pendingType = packet[index];
        if (type == NotificationEvent.RSSI_LOW_THRESHOLD) {
            status.setSignalStrength(packet[++index]);
            status.setLastEvent(pendingType);
        } else if (type == NotificationEvent.RSSI_HIGH_THRESHOLD) {
            status.setSignalStrength(packet[++index]);
            status.setLastEvent(pendingType);
        } else if (type == NotificationEvent.BATTERY_LOW_THRESHOLD) {
            // Two bytes, big-endian, with only the low byte masked; for example 0x0F, 0xA0 gives
            // 3840 + 160 = 4000.
            short level = (short) ((packet[++index] << 8) | (packet[++index] & 0xff));
            status.setBatteryVoltage(level);
            status.setLastEvent(pendingType);
        } else if (type == NotificationEvent.BATTERY_HIGH_THRESHOLD) {
            short level = (short) ((packet[++index] << 8) | (packet[++index] & 0xff));
            status.setBatteryVoltage(level);
            status.setLastEvent(pendingType);
        } else if (type == NotificationEvent.BATTERY_CHARGED) {
            // Charged when the type is the last byte or the next byte is 1; for example a trailing
            // 0 means not charged.
            status.setCharged(packet.length - 1 == index || packet[index + 1] == 1);
            status.setLastEvent(pendingType);
        } else if (type == NotificationEvent.CHARGER_CONNECTION) {
            // Reads packet[1] only when the type sits at index 0; 0 maps to CHARGER_DISCONNECTED,
            // anything else to CHARGER_CONNECTED.
            if (index == 0) {
                status.setChargerState(packet[1] == 0 ? CoreStatus.Battery.CHARGER_DISCONNECTED : CoreStatus.Battery.CHARGER_CONNECTED);
            }
            status.setLastEvent(pendingType);
        } else if (type == NotificationEvent.USER_ACTION) {
            // Read big-endian like the battery level; the status user action is then set to 32767
            // first and keeps it unless the id is subscribed and not in eventIds.
            short userAction = (short) ((packet[++index] << 8) | (packet[++index] & 0xff));
            status.setUserAction((short) 32767);

            // Searches eventIds from the end; i ends at -1 when no entry matches.
            int i = eventIds.length - 1;
            while (i >= 0 && userAction != eventIds[i])
                i--;

            // Ids in eventIds are reported as CHARGER_CONNECTED with last event CHARGER_CONNECTION,
            // whether or not they are subscribed.
            if (i >= 0) {
                status.setChargerState(CoreStatus.Battery.CHARGER_CONNECTED);
                status.setLastEvent(NotificationEvent.CHARGER_CONNECTION);
            } else if (isSubscribed(userAction)) {
                status.setUserAction(userAction);
                status.setLastEvent(pendingType);
            }
        } else if (type == NotificationEvent.SPEECH_RECOGNITION) {
            status.setSpeechWord(packet[++index]);
            status.setLastEvent(pendingType);
        }
    }

    /**
     * False for a null or empty set, so nothing counts as subscribed before the first registration
     * or after a cancel reply.
     */
    private boolean isSubscribed(short event) {
        return subscribedEvents != null && !subscribedEvents.isEmpty() && subscribedEvents.contains(event);
    }

    /**
     * Type 9 with subscribedEvents set drops eventIds from the end until one is missing. If the
     * set ends up empty, a 671746/11 packet is appended after the first.
     */
    private byte[] buildRemoveRequest(ByteArrayBuffer payload, byte type) {
        byte[] ret = buildPacket(payload.buffer(), payload.length(), true);

        if (type == NotificationEvent.CHARGER_CONNECTION && subscribedEvents != null) {
            int i = eventIds.length - 1;
            while (i >= 0 && subscribedEvents.contains(eventIds[i])) {
                subscribedEvents.remove(eventIds[i]);
                i--;
            }

            if (subscribedEvents.isEmpty()) {
                payload.clear();
                payload.append(header, 0, header.length);
                payload.append(GaiaClient.ACTION_CANCEL_NOTIFICATION);
                payload.append(NotificationEvent.USER_ACTION);
                byte[] subRet = buildPacket(payload.buffer(), payload.length(), true);

                payload.clear();
                payload.append(ret, 0, ret.length);
                payload.append(subRet, 0, subRet.length);
                ret = payload.toByteArray();
            }
        }

        return ret;
    }

    /**
     * Drops each given id from the set, then builds a cancel for USER_ACTION only once the set is
     * null or empty; while ids remain it returns null and nothing is sent. With a null set the ids
     * are ignored and the cancel is built at once.
     */
    private byte[] buildRemoveEvents(ByteArrayBuffer payload, short[] args) {
        byte[] ret = null;

        if (subscribedEvents != null && args.length != 0) {
            for (short arg : args) {
                CoreUtil.logDebug();
                subscribedEvents.remove(arg);
            }
        }

        if (subscribedEvents == null || subscribedEvents.isEmpty()) {
            byte type = NotificationEvent.USER_ACTION;

            payload.append(type);
            ret = buildRemoveRequest(payload, type);
        }
        return ret;
    }

    /**
     * Frames the payload as is; for CHARGER_CONNECTION it also creates the set if needed and, when
     * the set is empty, appends a register packet for USER_ACTION after the first, then marks
     * eventIds as subscribed.
     */
    private byte[] buildAddRequest(ByteArrayBuffer payload, byte type) {
        byte[] ret = buildPacket(payload.buffer(), payload.length(), true);

        if (type == NotificationEvent.CHARGER_CONNECTION) {
            if (subscribedEvents == null)
                subscribedEvents = new HashSet(eventIds.length);

            if (subscribedEvents.isEmpty()) {
                payload.clear();
                payload.append(header, 0, header.length);
                payload.append(GaiaClient.ACTION_REGISTER_NOTIFICATION);
                payload.append(NotificationEvent.USER_ACTION);
                byte[] subRet = buildPacket(payload.buffer(), payload.length(), true);

                payload.clear();
                payload.append(ret, 0, ret.length);
                payload.append(subRet, 0, subRet.length);
                ret = payload.toByteArray();
            }

            // Adds from the last id backwards and stops at the first one already in the set, so a
            // set that already holds the last id gets nothing added.
            for (int i = eventIds.length - 1; i >= 0 && !subscribedEvents.contains(eventIds[i]); i--)
                subscribedEvents.add(eventIds[i]);
        }

        return ret;
    }

    /**
     * GET_NOTIFICATION replies are parsed from index 1, pushed events from index 0; a cancel reply
     * empties and drops the whole set whatever type was cancelled. The command id is returned in
     * every case.
     */
    @Override
    protected final int processPacket(CoreStatus status, byte[] packet) {
        GaiaStatus gaiaStatus = (GaiaStatus) status;
        int commandId = getCommandId();

        if (commandId == GaiaClient.ACTION_GET_NOTIFICATION) {
            parseEvent(packet, 1, gaiaStatus);
        } else if (commandId == GaiaClient.ACTION_CANCEL_NOTIFICATION) {
            if (subscribedEvents != null) {
                subscribedEvents.clear();
                subscribedEvents = null;
            }
        } else if (commandId == GaiaClient.ACTION_EVENT_NOTIFICATION) {
            parseEvent(packet, 0, gaiaStatus);
        }

        return commandId;
    }

    /**
     * For a pushed event, notifies unless the parsed type was USER_ACTION and the status user
     * action is not subscribed; a user action left at 32767 by parseEvent passes only if 32767 is
     * in the set. Clearing pendingType keeps a later call from reusing it.
     */
    @Override
    protected final boolean shouldNotify(int update, CoreStatus status) {
        boolean ret;

        if (update == GaiaClient.ACTION_EVENT_NOTIFICATION) {
            GaiaStatus gaiaStatus = (GaiaStatus) status;
            ret = pendingType != NotificationEvent.USER_ACTION || isSubscribed(gaiaStatus.getUserAction());
            pendingType = 0;
        } else {
            ret = super.shouldNotify(update, status);
        }
        return ret;
    }

    /**
     * Accepts only the four notification commands, and only after GaiaPacket.handleEvent has
     * stored the command id and accepted the code.
     */
    @Override
    protected final boolean handleEvent(long command, byte code) {
        return super.handleEvent(command, code) && findCommand(GaiaClient.ACTION_REGISTER_NOTIFICATION,
            GaiaClient.ACTION_GET_NOTIFICATION, GaiaClient.ACTION_CANCEL_NOTIFICATION,
            GaiaClient.ACTION_EVENT_NOTIFICATION) != Integer.MIN_VALUE;
    }

    /**
     * args[0] must be a Byte holding the event type, followed by Short or Byte values as each case
     * reads them; other commands return null. The payload buffer is shared, so it is cleared
     * before each build.
     */
    @Override
    protected final byte[] buildMessage(final int command, CoreStatus status, Object... args) {
        byte[] ret = null;

        int l, i;
        byte type;
        ByteArrayBuffer payload = getPayload();

        payload.clear();
        payload.append(header, 0, header.length);
        // append(int) stores only the low byte, so header plus command makes four bytes.
        payload.append(command);
        switch (command) {
            case GaiaClient.ACTION_CANCEL_NOTIFICATION:
                type = (Byte) args[0];
                if (type == NotificationEvent.USER_ACTION) {
                    // Every argument after the type is cast to Short; with only a type given the
                    // array is empty and nothing happens.
                    short[] ids = new short[args.length - 1];
                    for (i = 0; i < ids.length; i++)
                        ids[i] = (Short) args[i + 1];

                    ret = buildRemoveEvents(payload, ids);
                } else {
                    payload.append(type);
                    ret = buildRemoveRequest(payload, type);
                }

                break;

            case GaiaClient.ACTION_REGISTER_NOTIFICATION:
                type = (Byte) args[0];
                if (type == NotificationEvent.USER_ACTION) {
                    short[] ids = new short[args.length - 1];
                    for (i = 0, l = ids.length; i < l; i++)
                        ids[i] = (Short) args[i + 1];

                    if (ids.length != 0) {
                        if (subscribedEvents == null)
                            subscribedEvents = new HashSet(ids.length);

                        // Only a registration into an empty set builds a packet; later ids just
                        // join the set and ret stays null. The ids are added only after the
                        // request is built.
                        if (subscribedEvents.isEmpty()) {
                            payload.append(type);
                            ret = buildAddRequest(payload, type);
                        }

                        for (short id : ids) {
                            CoreUtil.logDebug();
                            subscribedEvents.add(id);
                        }
                    }
                } else if (type == NotificationEvent.BATTERY_LOW_THRESHOLD || type == NotificationEvent.BATTERY_HIGH_THRESHOLD) {
                    short eventId = (Short) args[1];
                    short duration = (Short) args[2];

                    payload.append(type);
                    payload.append(eventId >> 8);
                    payload.append(eventId);
                    // A duration of Short.MIN_VALUE (0xffff8000 after widening) is left out;
                    // otherwise it goes out as two bytes, high first.
                    if (duration != 0xffff8000) {
                        payload.append(duration >> 8);
                        payload.append(duration);
                    }
                    ret = buildAddRequest(payload, type);
                } else if (type == NotificationEvent.RSSI_LOW_THRESHOLD || type == NotificationEvent.RSSI_HIGH_THRESHOLD) {
                    byte value = (Byte) args[2];
                    payload.append(type);
                    payload.append(((Byte) args[1]).byteValue());
                    // A value of -128 (0xffffff80 after widening) leaves the optional byte out.
                    if (value != 0xffffff80)
                        payload.append(value);
                    ret = buildAddRequest(payload, type);
                } else {
                    payload.append(type);
                    ret = buildAddRequest(payload, type);
                }

                break;

            case GaiaClient.ACTION_GET_NOTIFICATION:
                payload.append(((Byte) args[0]).byteValue());
                ret = buildPacket(payload.buffer(), payload.length(), true);
                break;
        }
        return ret;
    }
}
