/*
 * Adapts inbox messages to two-line list rows and holds two static helpers for acting on a
 * message: one shows a title and text in an OK dialog, the other fetches a deal by id and opens
 * DealDetails with it.
 */
package com.drarivio.android.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.drarivio.android.ui.activities.DealDetails;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.sdk.entities.Deal;
import com.drarivio.sdk.entities.InboxMessage;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.DealsService;

import java.util.List;

/**
 * The inbox list's adapter: each row shows a message's title (bold while unread) and body.
 */
public class InboxMessageAdapter extends DrarivioArrayAdapter<InboxMessage> {

    public InboxMessageAdapter(Context context, List<InboxMessage> messages) {
        // simple_list_item_2 provides the text1 and text2 views that bindView fills.
        super(context, android.R.layout.simple_list_item_2, messages);
    }

    @Override
    protected void bindView(View view, InboxMessage message) {
        TextView title = (TextView) view.findViewById(android.R.id.text1);
        title.setText(message.getTitle());
        // The style is set on every bind, so a recycled row never keeps the bold of an earlier
        // unread message.
        title.setTypeface(null, message.isRead() ? Typeface.NORMAL : Typeface.BOLD);
        ((TextView) view.findViewById(android.R.id.text2)).setText(message.getBody());
    }

    /**
     * Shows a pushed or inbox message in a dialog; either part may be null.
     */
    public static void handleNotificationMessage(String title, String message, Activity activity) {
        // The OK button has no listener, so it only closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Loads the deal and opens it in DealDetails.
     */
    public static void handleDeal(long dealId, final Activity activity) {
        // The deal is loaded asynchronously; DealDetails opens only once it arrives, with the Deal
        // as its EXTRA_DEAL extra.
        DealsService.getDeal(dealId, new Callback<Deal>() {
            @Override
            public void onSuccess(Deal deal) {
                Intent intent = new Intent(activity, DealDetails.class);
                intent.putExtra(DealDetails.EXTRA_DEAL, deal);
                activity.startActivity(intent);
            }

            @Override
            public void onFailure(Throwable error) {
                // A failed load opens nothing; only the common-failure checker sees the error.
                CallbackFailureChecker.checkCommonFailures(activity, error);
            }
        });
    }
}
