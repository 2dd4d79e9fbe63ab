/*
 * Asks for a username or email and sends it to UsersService.resetPassword. A blank entry is
 * refused with an inline error; otherwise a progress dialog covers the request, a success dialog
 * closes the screen when confirmed, and a failure leaves the screen open so the user can try
 * again.
 */
package com.drarivio.android.ui.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.UsersService;

/**
 * Asks for the username or email and has the server send that user a password reset link.
 */
public class ResetPasswordActivity extends DrarivioBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setPageName("Reset Password");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        final EditText input = findViewById(android.R.id.input);
        findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so input of only spaces counts as empty and "  bob " is sent as
                // "bob".
                String usernameOrEmail = input.getText().toString().trim();
                if (usernameOrEmail.isEmpty()) {
                    input.setError(getString(R.string.reset_password_hint));
                    return;
                }
                resetPassword(usernameOrEmail);
            }
        });
    }

    private void resetPassword(String usernameOrEmail) {
        // Kept through setProgressDialog so each callback can dismiss it with getProgressDialog.
        setProgressDialog(ProgressDialog.show(this, "Please wait...", "Requesting a reset...", true));
        UsersService.resetPassword(usernameOrEmail, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                getProgressDialog().dismiss();
                // The dialog cannot be cancelled, so the screen finishes only through its OK
                // button.
                new AlertDialog.Builder(ResetPasswordActivity.this)
                        .setTitle(R.string.reset_password_sent_title)
                        .setMessage(R.string.reset_password_sent_message)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
            }

            @Override
            public void onFailure(Throwable caught) {
                getProgressDialog().dismiss();
                // When checkCommonFailures returns true no dialog of its own is shown; otherwise
                // the error's message is shown under the failure title.
                if (!CallbackFailureChecker.checkCommonFailures(ResetPasswordActivity.this, caught)) {
                    new AlertDialog.Builder(ResetPasswordActivity.this)
                            .setTitle(R.string.reset_password_failure_title)
                            .setMessage(caught.getMessage())
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }
        });
    }
}
