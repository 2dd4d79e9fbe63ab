package com.drarivio.android.ui.activities;

import android.content.Context;
import android.content.Intent;

// Shell: the registration form is not written yet.
public class RegistrationActivity extends DrarivioBaseActivity {

    public static Intent buildIntent(Context context) {
        return new Intent(context, RegistrationActivity.class);
    }
}
