/*
 * A single request fetches the events, narrowed by the EXTRA_EVENT_TYPE argument when given, and
 * the whole result goes into the adapter in one call. The list gets no load-more listener, so
 * scrolling fetches nothing more.
 */
package com.drarivio.android.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarivio.android.ui.activities.EventDetails;
import com.drarivio.android.ui.adapters.DrarivioArrayAdapter;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.android.ui.views.InfiniteScrollingListView;
import com.drarivio.sdk.entities.Event;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.EventsService;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The events of the EXTRA_EVENT_TYPE type (all when absent); a tap opens EventDetails.
 */
public class EventsFragment extends DrarivioBaseFragment {

    /**
     * Argument key for the event type passed to EventsService.findEvents; missing arguments and a
     * missing key both pass null.
     */
    public static final String EXTRA_EVENT_TYPE = "EXTRA_EVENT_TYPE";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        InfiniteScrollingListView list = new InfiniteScrollingListView(getActivity());
        // Each row shows the event name, then the start date in the default locale's date format
        // followed by the location name.
        final DrarivioArrayAdapter<Event> adapter = new DrarivioArrayAdapter<Event>(getActivity(), android.R.layout.simple_list_item_2, new ArrayList<Event>()) {
            @Override
            protected void bindView(View view, Event event) {
                ((TextView) view.findViewById(android.R.id.text1)).setText(event.getName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(DateFormat.getDateInstance().format(event.getStartDate()) + ", " + event.getLocationName());
            }
        };
        adapter.setClickListener(new DrarivioArrayAdapter.AdapterClickListener<Event>() {
            @Override
            public void onItemClick(View view, Event event) {
                // The tapped Event travels to EventDetails as the EXTRA_EVENT intent extra.
                Intent intent = new Intent(getActivity(), EventDetails.class);
                intent.putExtra(EventDetails.EXTRA_EVENT, event);
                startActivity(intent);
            }
        });
        list.setAdapter(adapter);

        String eventType = getArguments() == null ? null : getArguments().getString(EXTRA_EVENT_TYPE);
        EventsService.findEvents(eventType, new Callback<List<Event>>() {
            @Override
            public void onSuccess(List<Event> events) {
                // addAll appends to an adapter created with this view, so the list holds exactly
                // this one response.
                adapter.addAll(events);
            }

            @Override
            public void onFailure(Throwable e) {
                CallbackFailureChecker.checkCommonFailures(getActivity(), e);
            }
        });
        return list;
    }
}
