/*
 * Collects a client code, rejects blank input, then stores it in the SDK and authenticates before
 * loading application settings. The button and the keyboard's Done action both feed onSubmit. A
 * progress dialog held by the base activity spans both asynchronous steps: authentication success
 * chains into loadSettings, and whichever callback ends the flow dismisses it. On success the user
 * moves to the login screen carrying the code and this screen's incoming extras; failures end in
 * an alert.
 */
package com.drarivio.android.ui.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.sdk.entities.Status;
import com.drarivio.sdk.services.AuthenticationService;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.StatusCodeException;

public class CredentialSelectionActivity extends DrarivioBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The page name is set before super.onCreate so it is already in place when the base
		// class's onCreate runs.
		setPageName("Enter an Account");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_credential_selection);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		final EditText editText = (EditText) findViewById(android.R.id.input);
		findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onSubmit(editText.getText().toString());
			}
		});

		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// Only the Done action submits and is reported as handled; any other action
				// returns false so the default editor behaviour still applies.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					onSubmit(editText.getText().toString());
					return true;
				}

				return false;
			}
		});
	}

	public void onSubmit(final String clientCode) {
		// Whitespace-only input counts as empty, but a non-blank code is passed on untrimmed, e.g.
		// " ab " is stored with its spaces.
		if (clientCode.trim().isEmpty()) {
			new AlertDialog.Builder(this).setTitle("Missing Client Code")
					.setMessage("Please enter your client code and try again.")
					.setPositiveButton(android.R.string.ok, null).show();
			return;
		}

		// Any previous user is cleared before the new client code is set, so authentication runs
		// against the new code only.
		Drarivio.clearUser();
		Drarivio.setClientCode(clientCode);

		setProgressDialog(ProgressDialog.show(CredentialSelectionActivity.this, "Please wait...", "Loading account...", true));
		AuthenticationService.authenticate(false, new Callback<Void>() {
			@Override
			public void onSuccess(Void result) {
				loadSettings(clientCode);
			}

			@Override
			public void onFailure(Throwable e) {
				// Without a stored progress dialog the failure is dropped silently and no alert is
				// shown.
				if (getProgressDialog() == null) {
					return;
				}
				getProgressDialog().dismiss();

				// Only a status of INVALID_USER gets the client-code message; every other failure
				// shows its localized message.
				if (e instanceof StatusCodeException && ((StatusCodeException) e).getStatus().getStatusType() == Status.StatusType.INVALID_USER) {
					new AlertDialog.Builder(CredentialSelectionActivity.this).setTitle("Invalid client code")
							.setMessage("Unable to continue at this time.  Please check your client code and try again.")
							.setPositiveButton(android.R.string.ok, null).show();
				} else {
					new AlertDialog.Builder(CredentialSelectionActivity.this).setTitle("Error").setMessage("An error occurred: " + e.getLocalizedMessage())
							.setPositiveButton(android.R.string.ok, null).show();
				}
			}
		});

	}

	private void loadSettings(final String clientCode) {
		((DrarivioApplication) getApplication()).loadSettings();

		((DrarivioApplication) getApplication()).setSettingsListener(new Callback<Void>() {
			@Override
			public void onSuccess(Void result) {
				if (getProgressDialog() == null) {
					return;
				}
				getProgressDialog().dismiss();

				Intent intent = LoginActivity.buildIntent(CredentialSelectionActivity.this, clientCode);
				// Extras from the intent that opened this screen are forwarded to the login screen
				// alongside the client code.
				intent.putExtras(getIntent());
				startActivity(intent);
			}

			@Override
			public void onFailure(Throwable e) {
				if (getProgressDialog() == null) {
					return;
				}
				getProgressDialog().dismiss();

				// Only failures the common checker does not handle reach this dialog, and pressing
				// OK ends the whole process via System.exit; any exception thrown while building
				// or showing it is ignored.
				if (!CallbackFailureChecker.checkCommonFailures(CredentialSelectionActivity.this, e)) {
					try {
						new AlertDialog.Builder(CredentialSelectionActivity.this).setTitle(R.string.error_no_internet_title)
								.setMessage("We are having a problem connecting to the server.  Please try again later.\n" + e.toString())
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										System.exit(0);
									}
								}).show();
					} catch(Exception ignored) {
					}
				}
			}
		});
	}
}
