/*
 * Robolectric tests of messaging: the kiosk's inbox tile and unread count, device registration
 * when a user logs in, and how an incoming push becomes a notification and an inbox entry. Screens
 * are built and idled through the Sdk helper, and results are checked against DeviceService's
 * recorded calls and InboxObserver's unread count. The push helper runs the messaging service by
 * hand with an intent of its own, as a delivered message would arrive.
 */
package com.drarivio.briefcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.activities.MainActivity;
import com.drarivio.android.ui.activities.KioskActivity;
import com.drarivio.android.ui.fragments.InboxFragment;
import com.drarivio.android.ui.messaging.DrarivioMessagingService;
import com.drarivio.android.ui.messaging.InboxObserver;
import com.drarivio.sdk.entities.InboxMessage;
import com.drarivio.sdk.services.DeviceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private final DrarivioApplication app = (DrarivioApplication) RuntimeEnvironment.getApplication();

    @Test
    public void inboxListsTheMessagesAndATapMarksOneOpened() {
        Activity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
        Sdk.idle();
        // The tile is the parent of the view showing the text "Inbox"; its text2 child is the
        // unread badge, which starts at 1.
        View tile = (View) Sdk.find(kiosk.getWindow().getDecorView(), "Inbox").getParent();
        TextView unread = tile.findViewById(android.R.id.text2);
        assertEquals("1", unread.getText().toString());

        Activity inbox = Sdk.list(InboxFragment.class, null, null);
        assertTrue(Sdk.find(inbox.getWindow().getDecorView(), "Welcome") != null);
        Sdk.tap(inbox, "Spring savings");
        Sdk.idle();

        // CALLS holds exactly one entry: message 1 marked opened. The unread count then drops to 0
        // and the badge is hidden.
        assertEquals("[receivedMessage 1 OPENED]", DeviceService.CALLS.toString());
        assertEquals(0, InboxObserver.getUnreadCount());
        assertEquals(View.GONE, unread.getVisibility());
    }

    @Test
    public void pushIsReenabledAtLogInForAReturningUser() {
        // Push must already be enabled before either login call.
        assertTrue(DrarivioMessagingService.isEnabled(app));
        app.onLoggedIn(true, null);
        Sdk.idle();
        // CALLS is checked whole each time, so the second assertion shows that logging in with
        // false adds one registerDevice call, while logging in with true added none.
        assertEquals("[]", DeviceService.CALLS.toString());
        app.onLoggedIn(false, null);
        Sdk.idle();
        assertEquals("[registerDevice]", DeviceService.CALLS.toString());
    }

    /**
     * The body is always the title plus " body". The deal id extra is added only when one is
     * given, unboxed to long so it reads back with getLongExtra. The service is then run with
     * start id 1.
     */
    private static Intent push(long id, String title, Long dealId) {
        Intent push = new Intent(RuntimeEnvironment.getApplication(), DrarivioMessagingService.class)
                .putExtra(DrarivioMessagingService.EXTRA_MESSAGE_ID, id)
                .putExtra(DrarivioMessagingService.EXTRA_TITLE, title)
                .putExtra(DrarivioMessagingService.EXTRA_BODY, title + " body");
        if (dealId != null) push.putExtra(DrarivioMessagingService.EXTRA_DEAL_ID, (long) dealId);
        Robolectric.buildService(DrarivioMessagingService.class, push).create().startCommand(0, 1);
        Sdk.idle();
        return push;
    }

    @Test
    public void aPushPostsANotificationOpeningTheMainScreenAndJoinsTheInbox() {
        push(7, "Flash sale", 101L);
        push(8, "Store hours", null);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        // The notification is looked up by the message id, 7.
        Notification sale = shadowOf(manager).getNotification(7);
        assertEquals("Flash sale", sale.extras.getString(Notification.EXTRA_TITLE));
        // Tapping it opens the main screen with the extras that MainScreenTest's push test feeds
        // to MainActivity.
        Intent tap = shadowOf(sale.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Flash sale body", tap.getStringExtra("com.drarivio.intent.EXTRA_NOTIFICATION_BODY"));
        assertEquals(7L, tap.getLongExtra("com.drarivio.private.intent.EXTRA_MESSAGE_ID", 0));
        assertEquals(101L, tap.getLongExtra("com.drarivio.intent.EXTRA_NOTIFICATION_DEAL_ID", 0));
        // A push without a deal gives a tap intent with no deal extra at all.
        assertFalse(shadowOf(shadowOf(manager).getNotification(8).contentIntent).getSavedIntent().hasExtra("com.drarivio.intent.EXTRA_NOTIFICATION_DEAL_ID"));

        // Newest first: Store hours (8), then Flash sale (7) with deal 101. There are 4 messages
        // in all and 3 unread, counting the two already there.
        List<InboxMessage> inbox = Sdk.get(DeviceService::getInboxMessages);
        assertEquals("Store hours", inbox.get(0).getTitle());
        assertEquals(101L, (long) inbox.get(1).getDealId());
        assertEquals(4, inbox.size());
        assertEquals(3, InboxObserver.getUnreadCount());
    }
}
