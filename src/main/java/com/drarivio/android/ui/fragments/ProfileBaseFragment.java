package com.drarivio.android.ui.fragments;

// Shell: the profile form is not written yet.
public class ProfileBaseFragment extends DrarivioBaseFragment {

    /**
     * A row an app adds to the profile form (DrarivioApplication.getCustomProfileFields).
     */
    public interface CustomProfileEntry {
    }
}
