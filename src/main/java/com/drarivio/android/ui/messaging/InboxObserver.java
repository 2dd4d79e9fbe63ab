package com.drarivio.android.ui.messaging;

import android.content.Context;

import java.util.Observable;
import java.util.Observer;

// Shell: counting unread messages is not written yet.
public class InboxObserver extends Observable {

    public static void addInboxObserver(Observer observer) {
    }

    public static void setNeedsUpdatedCount(Context context) {
    }
}
