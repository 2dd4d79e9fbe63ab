package com.drarivio.android.ui.entities;

import android.content.Context;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.sdk.entities.User;

/**
 * One field of the registration and profile forms. Every static UserProfileField below is a field
 * the UI library offers; DrarivioApplication picks them by name from the registrationAttributes
 * setting.
 */
public class UserProfileField {

    public enum FieldType {
        Text, Password, Email, Phone, Number, Gender, Boolean
    }

    /**
     * Checks a value typed into a field.
     */
    public interface Checker {
        /**
         * @return an error message to show, or null when the value is fine
         */
        String check(String value);
    }

    /**
     * Fails an empty value, then hands the value to the wrapped checker (if any).
     */
    public static class RequiredFieldChecker implements Checker {
        private final Checker mChecker;

        public RequiredFieldChecker(Checker checker) {
            mChecker = checker;
        }

        @Override
        public String check(String value) {
            if (value == null || value.trim().isEmpty()) {
                return "This field is required.";
            }
            return mChecker == null ? null : mChecker.check(value);
        }
    }

    /**
     * Accepts an empty value (use RequiredFieldChecker to require one) or an email address.
     */
    public static final Checker emailChecker = new Checker() {
        @Override
        public String check(String value) {
            if (value == null || value.trim().isEmpty() || Patterns.EMAIL_ADDRESS.matcher(value.trim()).matches()) {
                return null;
            }
            return "Please enter a valid email address.";
        }
    };

    public static final UserProfileField username = new UserProfileField("username", FieldType.Text, R.string.user_profile_username, null);
    public static final UserProfileField password = new UserProfileField("password", FieldType.Password, R.string.user_profile_password, null);
    public static final UserProfileField confirmPassword = new UserProfileField("confirmPassword", FieldType.Password, R.string.user_profile_confirm_password, null);
    public static final UserProfileField firstName = new UserProfileField("firstName", FieldType.Text, R.string.user_profile_first_name, null);
    public static final UserProfileField lastName = new UserProfileField("lastName", FieldType.Text, R.string.user_profile_last_name, null);
    public static final UserProfileField email = new UserProfileField("email", FieldType.Email, R.string.user_profile_email, emailChecker);
    public static final UserProfileField phone = new UserProfileField("phone", FieldType.Phone, R.string.user_profile_phone, null);
    public static final UserProfileField age = new UserProfileField("age", FieldType.Number, R.string.user_profile_age, null);
    public static final UserProfileField gender = new UserProfileField("gender", FieldType.Gender, R.string.user_profile_gender, null);
    public static final UserProfileField postalCode = new UserProfileField("postalCode", FieldType.Text, R.string.user_profile_postal_code, null);
    public static final UserProfileField optinEmail = new UserProfileField("optinEmail", FieldType.Boolean, R.string.user_profile_optin_email, null);
    public static final UserProfileField optinPhone = new UserProfileField("optinPhone", FieldType.Boolean, R.string.user_profile_optin_phone, null);
    public static final UserProfileField optinPush = new UserProfileField("optinPush", FieldType.Boolean, R.string.user_profile_optin_push, null);

    /** The attribute name, as in the registrationAttributes setting. */
    public final String name;
    public final FieldType type;
    /** The string resource id of the field's label. */
    public final int label;
    /** Checks the typed value; null when any value will do. */
    public final Checker checker;

    public UserProfileField(String name, FieldType type, int label, Checker checker) {
        this.name = name;
        this.type = type;
        this.label = label;
        this.checker = checker;
    }

    /**
     * A copy of the given field with another checker.
     */
    public UserProfileField(UserProfileField field, Checker checker) {
        this(field.name, field.type, field.label, checker);
    }

    /**
     * Adds this field's row to a form (a label and its input, or a check box) holding the given
     * value, and returns the input.
     */
    public View addInput(ViewGroup form, String value) {
        Context context = form.getContext();
        View input;
        if (type == FieldType.Boolean) {
            CheckBox box = new CheckBox(context);
            box.setText(label);
            box.setChecked(java.lang.Boolean.parseBoolean(value));
            input = box;
        } else {
            TextView title = new TextView(context);
            title.setText(label);
            form.addView(title);
            if (type == FieldType.Gender) {
                Spinner spinner = new Spinner(context);
                spinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item,
                        context.getResources().getStringArray(R.array.user_profile_genders)));
                spinner.setSelection((value == null ? User.GenderType.UNDECLARED : User.GenderType.valueOf(value)).ordinal());
                input = spinner;
            } else {
                EditText text = new EditText(context);
                text.setHint(label);
                text.setSingleLine(true);
                if (type == FieldType.Password) {
                    text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else if (type == FieldType.Email) {
                    text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                } else if (type == FieldType.Phone) {
                    text.setInputType(InputType.TYPE_CLASS_PHONE);
                } else if (type == FieldType.Number) {
                    text.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
                text.setText(value);
                input = text;
            }
        }
        form.addView(input);
        return input;
    }

    /**
     * The value an input made by addInput holds: a password as typed, other text trimmed.
     */
    public String readInput(View input) {
        if (input instanceof CheckBox) {
            return String.valueOf(((CheckBox) input).isChecked());
        } else if (input instanceof Spinner) {
            return User.GenderType.values()[((Spinner) input).getSelectedItemPosition()].name();
        }
        String text = ((EditText) input).getText().toString();
        return type == FieldType.Password ? text : text.trim();
    }
}
