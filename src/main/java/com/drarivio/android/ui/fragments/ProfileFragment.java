/*
 * Inflates the profile layout, has the inherited addFields fill its field container, and makes the
 * Save button call the inherited saveProfile; the whole view is built again on each onCreateView.
 */
package com.drarivio.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarivio.android.ui.R;

/**
 * The profile screen: the form and its Save button.
 */
public class ProfileFragment extends ProfileBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching to the fragment system, which adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        addFields((ViewGroup) view.findViewById(R.id.profile_fields));
        view.findViewById(R.id.profile_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });
        return view;
    }
}
