package com.drarivio.android.ui.fragments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.entities.UserProfileField;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.sdk.entities.User;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.UsersService;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's profile form: a row for each of the app's profile fields (passwords aside), filled
 * from the current user, then the app's custom rows; saved to the SDK once every field passes its
 * checker.
 */
public class ProfileBaseFragment extends DrarivioBaseFragment {

    /**
     * A row an app adds to the profile form (DrarivioApplication.getCustomProfileFields).
     */
    public interface CustomProfileEntry {
        /** Builds the row; the profile form adds it below its fields. */
        View getView(Context context);

        /** Saves what the row holds for the current user, once the form itself has been saved. */
        void save(Context context);
    }

    private final Map<UserProfileField, View> mInputs = new LinkedHashMap<>();
    private List<CustomProfileEntry> mCustomEntries;

    /**
     * Adds the rows to the form.
     */
    protected void addFields(ViewGroup form) {
        Context context = form.getContext();
        DrarivioApplication app = (DrarivioApplication) context.getApplicationContext();
        User user = Drarivio.getUser();
        Map<String, String> values = user == null ? new HashMap<String, String>() : user.getParams();

        for (UserProfileField field : app.getProfileFields()) {
            if (field.type == UserProfileField.FieldType.Password) {
                continue;
            }
            View input = field.addInput(form, values.get(field.name));
            // The username is how the user signs in: shown, not changed here.
            input.setEnabled(!field.name.equals(UserProfileField.username.name));
            mInputs.put(field, input);
        }

        mCustomEntries = app.getCustomProfileFields();
        for (CustomProfileEntry entry : mCustomEntries) {
            form.addView(entry.getView(context));
        }
    }

    /**
     * Checks every row; a refused value shows its error and nothing is saved. Otherwise saves the
     * profile, then the custom rows.
     */
    protected void saveProfile() {
        Map<String, String> params = new LinkedHashMap<>();
        boolean valid = true;
        for (Map.Entry<UserProfileField, View> row : mInputs.entrySet()) {
            UserProfileField field = row.getKey();
            View input = row.getValue();
            String value = field.readInput(input);
            if (input instanceof EditText) {
                String error = field.checker == null ? null : field.checker.check(value);
                ((EditText) input).setError(error);
                valid &= error == null;
            }
            params.put(field.name, value);
        }
        if (!valid) {
            return;
        }

        final Context context = getActivity();
        UsersService.updateUser(params, new Callback<User>() {
            @Override
            public void onSuccess(User user) {
                for (CustomProfileEntry entry : mCustomEntries) {
                    entry.save(context);
                }
                Toast.makeText(context, "Your profile has been saved.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Throwable error) {
                if (!CallbackFailureChecker.checkCommonFailures(context, error)) {
                    new AlertDialog.Builder(context)
                            .setTitle("Profile not saved")
                            .setMessage(error.getMessage())
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }
        });
    }
}
