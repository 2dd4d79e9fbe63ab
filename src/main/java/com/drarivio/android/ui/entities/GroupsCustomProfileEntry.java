package com.drarivio.android.ui.entities;

import com.drarivio.android.ui.fragments.ProfileBaseFragment;

// Shell: the groups row is not written yet.
public class GroupsCustomProfileEntry implements ProfileBaseFragment.CustomProfileEntry {
}
