// Stand-in for the maker's SDK: usage metrics, recorded in SENT ("TYPE value") as the server gets them.
package com.drarivio.sdk.services;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MetricsService {
    public enum Type {
        APPLICATION_START, ENTER_PAGE, EXIT_PAGE, AD_CLICK, VIEW_PROMO, VIEW_DEAL, VIEW_REWARD, SHARE_DEAL, SHARE_APP
    }

    /** Every metric the server received, as "TYPE value"; emptied by Drarivio.setApiKey. */
    public static final List<String> SENT = new ArrayList<>();

    public static void send(Type type, String value, Context context, Callback<Void> callback) {
        Drarivio.call("metric " + type, callback, backend -> {
            SENT.add(type + " " + value);
            return null;
        });
    }
}
