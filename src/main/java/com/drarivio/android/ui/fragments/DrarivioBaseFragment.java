package com.drarivio.android.ui.fragments;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

/**
 * Base class of the UI library's fragments.
 */
public class DrarivioBaseFragment extends Fragment {

    /**
     * Offers Back to the fragment while it is started, in whichever activity shows it; when it
     * doesn't take it, Back goes on to the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (overrideBackButton()) {
                    onBackButton();
                } else {
                    setEnabled(false);
                    requireActivity().getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });
    }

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
