package com.drarivio.android.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.drarivio.sdk.entities.InboxMessage;

import java.util.List;

/**
 * The inbox list's adapter: each row shows a message's title (bold while unread) and body.
 */
public class InboxMessageAdapter extends DrarivioArrayAdapter<InboxMessage> {

    public InboxMessageAdapter(Context context, List<InboxMessage> messages) {
        super(context, android.R.layout.simple_list_item_2, messages);
    }

    @Override
    protected void bindView(View view, InboxMessage message) {
        TextView title = (TextView) view.findViewById(android.R.id.text1);
        title.setText(message.getTitle());
        title.setTypeface(null, message.isRead() ? Typeface.NORMAL : Typeface.BOLD);
        ((TextView) view.findViewById(android.R.id.text2)).setText(message.getBody());
    }

    public static void handleNotificationMessage(String title, String message, Activity activity) {
    }

    public static void handleDeal(long dealId, Activity activity) {
    }
}
