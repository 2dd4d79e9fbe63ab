package com.drarivio.android.ui.adapters;

import android.app.Activity;

// Shell: the inbox list and its message handling are not written yet.
public class InboxMessageAdapter {

    public static void handleNotificationMessage(String title, String message, Activity activity) {
    }

    public static void handleDeal(long dealId, Activity activity) {
    }
}
