/*
 * The row is built hidden and filled asynchronously when the groups arrive. Each check box writes
 * straight into its Group object, and save later sends that same list, so saving does something
 * only after getView's load has succeeded.
 */
package com.drarivio.android.ui.entities;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarivio.android.ui.fragments.ProfileBaseFragment;
import com.drarivio.sdk.entities.Group;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.UsersService;

import java.util.List;

/**
 * A profile row listing the groups, each checked when the user belongs to it; the checks are saved
 * as the user's memberships. The row stays hidden when the groups can't be loaded.
 */
public class GroupsCustomProfileEntry implements ProfileBaseFragment.CustomProfileEntry {

    private List<Group> mGroups;

    @Override
    public View getView(final Context context) {
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setVisibility(View.GONE);
        TextView title = new TextView(context);
        title.setText("Groups");
        layout.addView(title);

        UsersService.getUsersGroups(new Callback<List<Group>>() {
            @Override
            public void onSuccess(List<Group> groups) {
                // Kept for save; these are the same objects that the check box listeners below
                // change.
                mGroups = groups;
                for (final Group group : groups) {
                    CheckBox box = new CheckBox(context);
                    box.setText(group.getName());
                    box.setChecked(group.doesBelong());
                    box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton button, boolean checked) {
                            // Changes the Group held in mGroups itself and sends nothing yet, so
                            // only the last checked state before save is sent.
                            group.setBelongs(checked);
                        }
                    });
                    layout.addView(box);
                }
                layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(Throwable error) {
            }
        });
        return layout;
    }

    @Override
    public void save(Context context) {
        // mGroups stays null until the load succeeds, so a save before then, or after a failed
        // load, sends nothing.
        if (mGroups != null) {
            UsersService.updateUsersGroups(mGroups, null);
        }
    }
}
