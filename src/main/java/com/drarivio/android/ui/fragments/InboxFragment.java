/*
 * Messages are loaded once into an InboxMessageAdapter. A tap shows the message through the
 * adapter's handler. On the first tap only, it also marks the message read locally, redraws the
 * list, reports OPENED to DeviceService and calls InboxObserver.setNeedsUpdatedCount.
 */
package com.drarivio.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarivio.android.ui.adapters.DrarivioArrayAdapter;
import com.drarivio.android.ui.adapters.InboxMessageAdapter;
import com.drarivio.android.ui.messaging.InboxObserver;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.android.ui.views.InfiniteScrollingListView;
import com.drarivio.sdk.entities.InboxMessage;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.DeviceService;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's inbox; a tap shows the message and marks it opened.
 */
public class InboxFragment extends DrarivioBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        InfiniteScrollingListView list = new InfiniteScrollingListView(getActivity());
        final InboxMessageAdapter adapter = new InboxMessageAdapter(getActivity(), new ArrayList<InboxMessage>());
        adapter.setClickListener(new DrarivioArrayAdapter.AdapterClickListener<InboxMessage>() {
            @Override
            public void onItemClick(View view, InboxMessage message) {
                // Shown on every tap, whether the message is read or not.
                InboxMessageAdapter.handleNotificationMessage(message.getTitle(), message.getBody(), getActivity());
                if (!message.isRead()) {
                    // Set locally so the redraw shows the message as read at once and a second tap
                    // skips this block, independent of the server report below.
                    message.read = true;
                    adapter.notifyDataSetChanged();
                    DeviceService.receivedMessage(message.getId(), DeviceService.MessageStatus.OPENED, null);
                    InboxObserver.setNeedsUpdatedCount(getActivity());
                }
            }
        });
        list.setAdapter(adapter);

        DeviceService.getInboxMessages(new Callback<List<InboxMessage>>() {
            @Override
            public void onSuccess(List<InboxMessage> messages) {
                // All messages arrive in one response; the list has no load-more listener.
                adapter.addAll(messages);
            }

            @Override
            public void onFailure(Throwable e) {
                CallbackFailureChecker.checkCommonFailures(getActivity(), e);
            }
        });
        return list;
    }
}
