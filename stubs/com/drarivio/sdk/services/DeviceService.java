// Stand-in for the maker's SDK: push device calls, recorded in CALLS as the server gets them.
package com.drarivio.sdk.services;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class DeviceService {
    public enum MessageStatus { OPENED }

    /** Every device call the server received, e.g. "receivedMessage 7 OPENED"; emptied by Drarivio.setApiKey. */
    public static final List<String> CALLS = new ArrayList<>();

    public static void receivedMessage(long messageId, MessageStatus status, Callback<Void> callback) {
        Drarivio.call("receivedMessage", callback, backend -> {
            CALLS.add("receivedMessage " + messageId + " " + status);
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
