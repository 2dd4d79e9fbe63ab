package com.drarivio.android.ui.fragments;

import androidx.fragment.app.Fragment;

/**
 * Base class of the UI library's fragments.
 */
public class DrarivioBaseFragment extends Fragment {

    /**
     * The metric name from the arguments, else the title; null when neither was given.
     */
    public String getPageName() {
        if (getArguments() == null) {
            return null;
        }
        String name = getArguments().getString("EXTRA_ACTIVITY_METRIC_NAME");
        return name != null ? name : getArguments().getString("EXTRA_ACTIVITY_TITLE");
    }

    /**
     * Whether this fragment handles Back itself (in {@link #onBackButton()}). False by default.
     */
    public boolean overrideBackButton() {
        return false;
    }

    /**
     * Called on Back when {@link #overrideBackButton()} returned true.
     */
    public void onBackButton() {
    }
}
