/*
 * Builds a registration form from the application's profile fields, checks it on submit, copies
 * the values into a User and registers it. onCreate fills mInputs with one input per field in
 * field order; onRegister walks mInputs, marks every invalid row, and only when all rows are valid
 * maps the values onto the User, registers it and, on success, hands the username and password
 * back as the result. A progress dialog is shown while the request runs and dismissed in either
 * callback.
 */
package com.drarivio.android.ui.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.entities.UserProfileField;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.sdk.entities.User;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.UsersService;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The registration form: a row for each of the app's profile fields. A
 * `user` extra prefills the form; with a `social` type (Drarivio.SocialType) that user's username
 * and empty password are kept and their rows left out. On success the result carries `username`
 * and `password`.
 */
public class RegistrationActivity extends DrarivioBaseActivity {

    /**
     * Keyed by field in insertion order, so onRegister reads rows in form order; the
     * confirmPassword check needs the password row to come before it, since otherwise values has
     * no password yet and the check fails.
     */
    private final Map<UserProfileField, View> mInputs = new LinkedHashMap<>();
    private User mUser;
    private Drarivio.SocialType mSocialType;

    public static Intent buildIntent(Context context) {
        return new Intent(context, RegistrationActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setPageName("Registration");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Without a user extra a blank User is filled in; with one, its params prefill the inputs.
        mUser = getIntent().hasExtra("user") ? (User) getIntent().getSerializableExtra("user") : new User();
        mSocialType = getIntent().hasExtra("social")
                ? (Drarivio.SocialType) getIntent().getSerializableExtra("social") : Drarivio.SocialType.NONE;

        ViewGroup form = findViewById(R.id.registration_form);
        for (UserProfileField field : ((DrarivioApplication) getApplication()).getProfileFields()) {
            // a social account keeps its own username and has no password
            if (mSocialType != Drarivio.SocialType.NONE && (field.name.equals("username")
                    || field.type == UserProfileField.FieldType.Password)) {
                continue;
            }
            View input = field.addInput(form, mUser.getParams().get(field.name));
            input.setTag(field.name);
            mInputs.put(field, input);
        }

        findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRegister();
            }
        });
    }

    private void onRegister() {
        Map<String, String> values = new LinkedHashMap<>();
        // Combined with &= so every row is checked and each bad row gets its error, rather than
        // stopping at the first.
        boolean valid = true;
        for (UserProfileField field : mInputs.keySet()) {
            String value = field.readInput(mInputs.get(field));
            values.put(field.name, value);
            String error = field.checker == null ? null : field.checker.check(value);
            // The confirm row is compared only when its checker passed, e.g. "abc" against "abd"
            // gives passwords_differ.
            if (error == null && field.name.equals("confirmPassword") && !value.equals(values.get("password"))) {
                error = getString(R.string.passwords_differ);
            }
            // Only TextView inputs can show the error; other inputs still make the form invalid.
            if (error != null && mInputs.get(field) instanceof TextView) {
                ((TextView) mInputs.get(field)).setError(error);
            }
            valid &= error == null;
        }
        if (!valid) {
            return;
        }

        final User user = mUser;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // Blank inputs become null so optional fields are cleared; password keeps the raw
            // string, empty included.
            String value = entry.getValue().isEmpty() ? null : entry.getValue();
            switch (entry.getKey()) {
                case "username": user.username = value; break;
                case "password": user.password = entry.getValue(); break;
                case "confirmPassword": break;
                case "email": user.email = value; break;
                case "firstName": user.firstName = value; break;
                case "lastName": user.lastName = value; break;
                case "phone": user.phone = value; break;
                case "gender": user.gender = User.GenderType.valueOf(value); break;
                default:
                    // Names not listed above go into attributes, and only when not blank.
                    if (value != null) user.attributes.put(entry.getKey(), value);
            }
        }
        // with useEmailAsUsername the email row stands where the username was, on every attempt
        if (user.username == null || mSocialType == Drarivio.SocialType.NONE && !values.containsKey("username")) {
            user.username = user.email;
        }
        // A social user has no password row, so a missing password is sent as an empty string.
        if (user.password == null) {
            user.password = "";
        }

        setProgressDialog(ProgressDialog.show(this, "Please wait...", "Creating your account...", true));
        UsersService.registerUser(user, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                finishRegistered(user);
            }

            @Override
            public void onFailure(Throwable caught) {
                getProgressDialog().dismiss();
                if (!CallbackFailureChecker.checkCommonFailures(RegistrationActivity.this, caught)) {
                    new AlertDialog.Builder(RegistrationActivity.this)
                            .setTitle(R.string.registration_failure_title)
                            .setMessage(caught.getMessage())
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }
        });
    }

    /**
     * Called only from registerUser's success callback; it dismisses the dialog that onRegister
     * showed.
     */
    private void finishRegistered(User user) {
        getProgressDialog().dismiss();
        Intent data = new Intent();
        data.putExtra("username", user.username);
        data.putExtra("password", user.password);
        setResult(RESULT_OK, data);
        finish();
    }
}
