package com.drarivio.android.ui.fragments;

// Shell: the profile form is not written yet.
public class ProfileBaseFragment extends DrarivioBaseFragment {

    /**
     * A row an app adds to the profile form (DrarivioApplication.getCustomProfileFields).
     */
    public interface CustomProfileEntry {
        /** Builds the row; the form (profile or registration) adds it below its fields. */
        android.view.View getView(android.content.Context context);

        /** Saves what the row holds for the current user, once the form itself has been saved. */
        void save(android.content.Context context);
    }
}
