package com.drarivio.android.ui.entities;

import com.drarivio.android.ui.fragments.ProfileBaseFragment;

// Shell: the groups row is not written yet.
public class GroupsCustomProfileEntry implements ProfileBaseFragment.CustomProfileEntry {
    @Override
    public android.view.View getView(android.content.Context context) {
        return new android.view.View(context);
    }

    @Override
    public void save(android.content.Context context) {
    }
}
