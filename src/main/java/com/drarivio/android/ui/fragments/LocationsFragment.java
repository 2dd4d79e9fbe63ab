/*
 * LocationsService.findLocations delivers the locations in one response, and the type filter runs
 * here on the client, adding matches one at a time. A tap starts whichever details activity the
 * DrarivioApplication supplies, passing the Location under a fixed extra key.
 */
package com.drarivio.android.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.adapters.DrarivioArrayAdapter;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.android.ui.views.InfiniteScrollingListView;
import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.LocationsService;

import java.util.ArrayList;
import java.util.List;

/**
 * The company's locations, nearest first, only those of EXTRA_LOCATION_TYPE when given; a tap opens
 * the app's location details screen.
 */
public class LocationsFragment extends DrarivioBaseFragment {

    /**
     * Argument key for the location type, matched case-insensitively against
     * Location.getLocationType; for example, "store" keeps a location of type "Store".
     */
    public static final String EXTRA_LOCATION_TYPE = "EXTRA_LOCATION_TYPE";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        InfiniteScrollingListView list = new InfiniteScrollingListView(getContext());
        final DrarivioArrayAdapter<Location> adapter = new DrarivioArrayAdapter<Location>(getContext(), android.R.layout.simple_list_item_2, new ArrayList<Location>()) {
            @Override
            protected void bindView(View view, Location location) {
                ((TextView) view.findViewById(android.R.id.text1)).setText(location.getName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(location.getAddress());
            }
        };
        adapter.setClickListener(new DrarivioArrayAdapter.AdapterClickListener<Location>() {
            @Override
            public void onItemClick(View view, Location location) {
                // The class is asked of the application at tap time; the application object must
                // be a DrarivioApplication, otherwise this cast throws ClassCastException.
                Intent intent = new Intent(getContext(), ((DrarivioApplication) getActivity().getApplication()).getLocationDetailsClass());
                // The key is spelled out here and must match the key the started activity reads
                // the Location from.
                intent.putExtra("com.drarivio.android.ui.activities.LocationDetails.EXTRA_LOCATION", location);
                startActivity(intent);
            }
        });
        list.setAdapter(adapter);

        final String type = getArguments() == null ? null : getArguments().getString(EXTRA_LOCATION_TYPE);
        LocationsService.findLocations(getContext(), new Callback<List<Location>>() {
            @Override
            public void onSuccess(List<Location> locations) {
                for (Location location : locations) {
                    // A null type keeps every location. When a type is given, a location whose
                    // type is null is dropped, because equalsIgnoreCase(null) returns false.
                    if (type == null || type.equalsIgnoreCase(location.getLocationType())) {
                        adapter.add(location);
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // Skips reporting when the response arrives after the fragment has detached.
                if (getActivity() != null) {
                    CallbackFailureChecker.checkCommonFailures(getActivity(), error);
                }
            }
        });
        return list;
    }
}
