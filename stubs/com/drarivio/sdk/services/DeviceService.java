// Stand-in for the maker's SDK: push device calls, recorded in CALLS as the server gets them.
package com.drarivio.sdk.services;

import android.content.Context;

import com.drarivio.sdk.entities.InboxMessage;

import java.util.ArrayList;
import java.util.List;

public class DeviceService {
    public enum MessageStatus { OPENED }

    /** Every device call the server received, e.g. "receivedMessage 7 OPENED"; emptied by Drarivio.setApiKey. */
    public static final List<String> CALLS = new ArrayList<>();

    public static void receivedMessage(long messageId, MessageStatus status, Callback<Void> callback) {
        Drarivio.call("receivedMessage", callback, backend -> {
            CALLS.add("receivedMessage " + messageId + " " + status);
            for (InboxMessage message : backend.messages) {
                if (message.id == messageId) message.read = true;
            }
            return null;
        });
    }

    /** Registers this device for pushes. */
    public static void registerDevice(Context context, Callback<Void> callback) {
        Drarivio.call("registerDevice", callback, backend -> {
            CALLS.add("registerDevice");
            return null;
        });
    }

    /** The messages in the device's inbox, newest first. */
    public static void getInboxMessages(Callback<List<InboxMessage>> callback) {
        Drarivio.call("getInboxMessages", callback, backend -> {
            List<InboxMessage> found = new ArrayList<>();
            for (InboxMessage message : backend.messages) found.add(0, Drarivio.copy(message));
            return found;
        });
    }

    /** Keeps a push the device received in its inbox (once per message id). */
    public static void addInboxMessage(InboxMessage message, Callback<Void> callback) {
        Drarivio.call("addInboxMessage " + message.id, callback, backend -> {
            for (InboxMessage kept : backend.messages) {
                if (kept.id == message.id) return null;
            }
            backend.messages.add(Drarivio.copy(message));
            return null;
        });
    }

    public static void unregisterDevice(Context context) {
        Drarivio.call("unregisterDevice", null, backend -> {
            CALLS.add("unregisterDevice");
            return null;
        });
    }
}
