package com.drarivio.android.ui.messaging;

import android.content.Context;

import com.drarivio.sdk.entities.InboxMessage;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.DeviceService;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Keeps the number of unread inbox messages and tells its observers (with the count) when it
 * has been counted again.
 */
public class InboxObserver extends Observable {

    private static final InboxObserver sInstance = new InboxObserver();
    private static int sUnreadCount;

    public static void addInboxObserver(Observer observer) {
        sInstance.addObserver(observer);
    }

    public static void removeInboxObserver(Observer observer) {
        sInstance.deleteObserver(observer);
    }

    public static int getUnreadCount() {
        return sUnreadCount;
    }

    /** Counts the unread messages again from the SDK, then notifies. */
    public static void setNeedsUpdatedCount(Context context) {
        DeviceService.getInboxMessages(new Callback<List<InboxMessage>>() {
            @Override
            public void onSuccess(List<InboxMessage> messages) {
                int unread = 0;
                for (InboxMessage message : messages) {
                    if (!message.isRead()) unread++;
                }
                sUnreadCount = unread;
                sInstance.setChanged();
                sInstance.notifyObservers(unread);
            }

            @Override
            public void onFailure(Throwable e) {
            }
        });
    }
}
