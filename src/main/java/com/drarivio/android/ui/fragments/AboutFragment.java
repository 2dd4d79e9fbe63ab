/*
 * Inflates fragment_about and fills its two text views from the version_name and build_id string
 * resources. The support button hands the hosting activity to MainActivity.sendSupportEmail.
 */
package com.drarivio.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.MainActivity;

/**
 * The app's name, version and build id, and a button that e-mails support.
 */
public class AboutFragment extends DrarivioBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText("Version " + getString(R.string.version_name));
        ((TextView) view.findViewById(android.R.id.text2)).setText("Build " + getString(R.string.build_id));
        view.findViewById(R.id.support_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.sendSupportEmail(getActivity());
            }
        });
        return view;
    }
}
