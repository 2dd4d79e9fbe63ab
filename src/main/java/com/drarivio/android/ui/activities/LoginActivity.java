/*
 * Runs the sign-in screen. It reads a username, a password and optionally a client code, stores
 * them with Drarivio.setUser, and confirms them by fetching that user through
 * UsersService.getUser. The registration result, the skip button (an anonymous account) and a new
 * Facebook user all come back through onLogin, while an existing Facebook user goes straight to
 * onLoginSuccess. After a login succeeds, onLoginSuccess may delete the earlier anonymous account
 * and reload settings, then starts a chain of permission requests: the notification result
 * triggers the Bluetooth scan request, and that result asks the application for the next screen
 * and finishes this one. Each entry path sets mFromRegistration before the chain starts, and the
 * last step hands it to onLoggedIn.
 */
package com.drarivio.android.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.sdk.entities.Status;
import com.drarivio.sdk.entities.User;
import com.drarivio.sdk.entities.UserBuilder;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.Drarivio.SocialType;
import com.drarivio.sdk.services.SettingsService;
import com.drarivio.sdk.services.StatusCodeException;
import com.drarivio.sdk.services.UsersService;

import java.io.File;
import java.io.FileInputStream;

/**
 * Implements the editor-action listener so the keyboard's Go key on the last visible field submits
 * the form, just like the login button.
 */
public class LoginActivity extends DrarivioBaseActivity implements TextView.OnEditorActionListener {

    /**
     * Only the presence of this extra is checked, never its value. When present, the anonymous
     * user's token is captured in onCreate, that account is deleted after a login succeeds, and
     * Back switches the app back to the anonymous user.
     */
    public static final String EXTRA_DELETE_ANONYMOUS_USER = "EXTRA_DELETE_ANONYMOUS_USER";

    /**
     * When present, its value is used as the client code in onLogin instead of the text typed into
     * the client code field.
     */
    public static final String EXTRA_CLIENT_CODE = "EXTRA_CLIENT_CODE";
    /**
     * When present, the layout's toolbar becomes the action bar; when absent, the toolbar is
     * hidden.
     */
    public static final String EXTRA_SHOW_TOOLBAR = "EXTRA_SHOW_TOOLBAR";

    /**
     * Request codes for the two chained permission steps; onRequestPermissionsResult uses them to
     * tell which step has just finished.
     */
    public static final int REQUEST_NOTIFICATION_PERMISSIONS = 601;
    public static final int REQUEST_BLUETOOTH_SCAN_PERMISSIONS = 602;

    /**
     * Request codes for native registration started from the register button (0) and for a new
     * Facebook user (1); onActivityResult turns them into SocialType NONE or FACEBOOK for the
     * follow-up login.
     */
    protected static final int REGISTER_REQUEST = 0;
    protected static final int REGISTER_FACEBOOK_REQUEST = 1;

    EditText mUsernameText;
    EditText mPasswordText;
    /**
     * The client code field is looked up even when its container is hidden, because onLogin still
     * reads it whenever no client code extra was passed.
     */
    EditText mClientCodeText;

    /**
     * True when the login follows a finished registration or the Facebook path, and false for the
     * login button, the Go key and skip. It is read only at the end of the permission chain and
     * passed to onLoggedIn.
     */
    boolean mFromRegistration;

    /**
     * Set only when EXTRA_DELETE_ANONYMOUS_USER is present. It must be read before any setUser
     * call on this screen replaces the current token.
     */
    private String previousToken;

    /**
     * Same as the two-argument form with no client code, so it can return the account selection
     * screen instead of a login screen.
     */
    public static Intent buildIntent(Context context) {
        return buildIntent(context, null);
    }

    /**
     * Otherwise builds an intent for the login class named in a string resource, attaching the
     * client code only when one is given.
     */
    public static Intent buildIntent(Context context, String clientCode) {
        // When client code accounts are shown and no client code is given,
        // the account selection screen is opened instead of the login screen.
        if (context.getResources().getBoolean(R.bool.drarivio_login_use_client_code)
                && context.getResources().getBoolean(R.bool.drarivio_login_show_client_code_accounts)
                && clientCode == null) {
            return new Intent(context, CredentialSelectionActivity.class);
        } else {
            Intent returnIntent;

            try {
                // The screen class is resolved by name from R.string.login_class_fqn, so a build
                // can substitute a subclass of this screen. A missing or unloadable class surfaces
                // as a RuntimeException rather than a null intent.
                Class loginClass = Class.forName(context.getString(
                        R.string.login_class_fqn));
                returnIntent = new Intent(context, loginClass);

                if (clientCode != null) {
                    returnIntent.putExtra(EXTRA_CLIENT_CODE, clientCode);
                }
            } catch (Exception e) {
                throw new RuntimeException("Unable to load login class", e);
            }

            return returnIntent;
        }
    }

    /**
     * Builds the screen from the layout. Each optional view is looked up and then either wired
     * from settings and resources or hidden, and the Facebook button is added only when its
     * settings exist.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        setPageName("Login");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // Not every layout has a toolbar, so it is touched only when the view exists.
        if (findViewById(R.id.toolbar) != null) {
            if (getIntent().hasExtra(EXTRA_SHOW_TOOLBAR)) {
                setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            } else {
                // if this is the login activity and the extra show toolbar isn't explicitly set
                // then we just want to hide the view instead.
                findViewById(R.id.toolbar).setVisibility(View.GONE);
            }
        }

        // The anonymous user's token is kept now, before any login on this screen calls
        // Drarivio.setUser, so onLoginSuccess can still delete that account.
        if (getIntent().hasExtra(EXTRA_DELETE_ANONYMOUS_USER)) {
            previousToken = Drarivio.getToken().getToken();
        }

        mUsernameText = (EditText) findViewById(R.id.username);
        mPasswordText = (EditText) findViewById(R.id.password);
        mClientCodeText = (EditText) findViewById(R.id.client_code);

        ImageView image = (ImageView) findViewById(R.id.sponsor_image);

        // The sponsor image is read from a file named SponsorImage in the cache directory. Any
        // exception, such as the file not being there, hides the image instead of failing the
        // screen.
        if (image != null) {
            File file = new File(getCacheDir(), "SponsorImage");
            try (FileInputStream in = new FileInputStream(file)) {
                image.setImageBitmap(BitmapFactory.decodeStream(in));
            } catch (Exception e) {
                image.setVisibility(View.GONE);
                Log.d("LoginActivity", "Unable to load SponsorImage from cache.", e);
            }
        }

        // With useEmailAsUsername set, the username field's hint, keyboard type and label all
        // switch to email.
        if (Drarivio.getSettings().getBoolean("useEmailAsUsername", false)) {
            mUsernameText.setHint(R.string.email);
            mUsernameText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            ((TextView) findViewById(R.id.lbl_username)).setText(R.string.email);
        }

        // This runs after the email switch, so a loginPlaceholderText setting overrides the email
        // hint.
        if (Drarivio.getSettings().hasKey("loginPlaceholderText")) {
            mUsernameText.setHint(
                    Drarivio.getSettings().getString("loginPlaceholderText", ""));
        }

        if (Drarivio.getSettings().hasKey("passwordPlaceholderText")) {
            mPasswordText.setHint(
                    Drarivio.getSettings().getString("passwordPlaceholderText", ""));
        }

        // The client code field is shown only when client codes are used and the account list is
        // not, because with the account list the code arrives as an extra instead. The Go key is
        // attached to whichever field is last on screen: the client code field or the password
        // field.
        if (getResources().getBoolean(R.bool.drarivio_login_use_client_code)
                && !getResources().getBoolean(R.bool.drarivio_login_show_client_code_accounts)) {
            mClientCodeText.setOnEditorActionListener(this);
            mClientCodeText.setImeOptions(EditorInfo.IME_ACTION_GO);
        } else {
            findViewById(R.id.login_client_code).setVisibility(View.GONE);
            mPasswordText.setOnEditorActionListener(this);
            mPasswordText.setImeOptions(EditorInfo.IME_ACTION_GO);
        }

        // button1 logs in with the typed credentials as a plain, non-registration login.
        findViewById(android.R.id.button1).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mFromRegistration = false;
                        onLogin(SocialType.NONE);
                    }
                });
        TextView registrationButton = (TextView) findViewById(android.R.id.button2);
        // Registration stays visible only when both the resource flag and the registrationEnabled
        // setting (default true) allow it; the button text can be replaced by registrationName.
        if (getResources().getBoolean(R.bool.drarivio_login_can_register)
                && Drarivio.getSettings().getBoolean("registrationEnabled", true)) {
            registrationButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onRegister();
                        }
                    });
            if (Drarivio.getSettings().hasKey("registrationName")) {
                registrationButton.setText(
                        Drarivio.getSettings().getString("registrationName", "Create Account"));
            }
        } else {
            registrationButton.setVisibility(View.GONE);
        }


        // The reset password link is optional in the layout, and its text can be replaced by
        // resetPasswordName.
        TextView resetPassword = findViewById(R.id.reset_password);
        if (resetPassword != null) {
            resetPassword.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openResetPassword();
                        }
                    });
            if (Drarivio.getSettings().hasKey("resetPasswordName")) {
                resetPassword.setText(
                        Drarivio.getSettings().getString("resetPasswordName", "Reset Password"));
            }
        }

        final View skipButton = findViewById(android.R.id.button3);
        if (skipButton != null) {
            // Skip is offered only when the resource flag allows it; otherwise the button is
            // hidden.
            if (getResources().getBoolean(R.bool.drarivio_login_can_skip)) {
                skipButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onSkip();
                            }
                        });
            } else {
                skipButton.setVisibility(View.GONE);
            }
        }

        View faqs = findViewById(R.id.faqs);
        if (faqs != null) {
            // The FAQ link opens the faqUrl page in WebViewActivity and is hidden when that
            // setting is missing.
            if (Drarivio.getSettings().hasKey("faqUrl")) {
                faqs.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent faqWebView = new Intent(LoginActivity.this,
                                        WebViewActivity.class);
                                faqWebView.setData(Uri.parse(
                                        Drarivio.getSettings().getString("faqUrl", "")));
                                faqWebView.putExtra("EXTRA_ACTIVITY_TITLE",
                                        getString(R.string.faq_link_title));
                                startActivity(faqWebView);
                            }
                        });
            } else {
                faqs.setVisibility(View.GONE);
            }
        }

        View termsOfService = findViewById(R.id.terms);
        if (termsOfService != null) {
            // The terms link works the same way, using termsOfServiceUrl and its own title.
            if (Drarivio.getSettings().hasKey("termsOfServiceUrl")) {
                termsOfService.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent termsWebView = new Intent(LoginActivity.this,
                                        WebViewActivity.class);
                                termsWebView.setData(Uri.parse(
                                        Drarivio.getSettings().getString("termsOfServiceUrl", "")));
                                termsWebView.putExtra("EXTRA_ACTIVITY_TITLE",
                                        getString(R.string.terms_link_title));
                                startActivity(termsWebView);
                            }
                        });
            } else {
                termsOfService.setVisibility(View.GONE);
            }
        }

        // onForgotUsername is empty here and protected, so this link does nothing unless a
        // subclass supplies it.
        View forgotUsername = findViewById(R.id.forgot_username);
        if (forgotUsername != null) {
            forgotUsername.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onForgotUsername();
                        }
                    });
        }


        // The Facebook button is added only when both the app id and client token settings exist.
        // In that case the layout must contain facebook_login_holder, because holder is used
        // without a null check.
        if (Drarivio.getSettings().hasKey("facebookAppId") &&
                Drarivio.getSettings().hasKey("facebookClientToken")) {
            final ViewGroup holder = findViewById(R.id.facebook_login_holder);
            LoginButton button = new LoginButton(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            holder.addView(button, params);

            if (AccessToken.getCurrentAccessToken() != null) {
                // start from a logged out Facebook session
                LoginManager.getInstance().logOut();
            }

            // The Graph profile decides whether a Drarivio account already exists under the derived
            // username.
            button.registerCallback(((DrarivioApplication) getApplication()).getCallbackManager(),
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            // Asks the Graph API for the logged-in Facebook user's own node with
                            // no extra parameters, and handles the reply asynchronously in
                            // onCompleted.
                            new GraphRequest(
                                    AccessToken.getCurrentAccessToken(),
                                    AccessToken.getCurrentAccessToken().getUserId(),
                                    null,
                                    HttpMethod.GET,
                                    new GraphRequest.Callback() {
                                        @Override
                                        public void onCompleted(GraphResponse response) {
                                            // A failed request has no JSON: this page stays.
                                            if (response.getJSONObject() == null) return;

                                            // optString returns an empty string for a missing
                                            // field, so absent profile fields become empty strings
                                            // rather than nulls.
                                            final String firstName =
                                                    response.getJSONObject().optString("first_name");
                                            final String lastName =
                                                    response.getJSONObject().optString("last_name");
                                            final String name =
                                                    response.getJSONObject().optString("name");
                                            final String email =
                                                    response.getJSONObject().optString("email");
                                            // Only the exact values "male" and "female" map to a
                                            // gender; anything else, including a missing field,
                                            // becomes UNDECLARED.
                                            final User.GenderType gender;
                                            if ("male".equals(response.getJSONObject().optString("gender"))) {
                                                gender = User.GenderType.MALE;
                                            } else if ("female".equals(response.getJSONObject().optString("gender"))) {
                                                gender = User.GenderType.FEMALE;
                                            } else {
                                                gender = User.GenderType.UNDECLARED;
                                            }

                                            // The account name is built from the Facebook user id
                                            // and display name exactly as given, spaces included.
                                            // For example, id 42 and name "Ann Lee" give
                                            // "FACEBOOK.42.Ann Lee".
                                            final String username = "FACEBOOK." + AccessToken.getCurrentAccessToken().getUserId() + "." + name;
                                            final ProgressDialog progressDialog = ProgressDialog.show(LoginActivity.this, "Please wait...", "Logging in...", true);
                                            // As in onLogin, the credentials are stored before
                                            // getUser, so the lookup is made as this account with
                                            // an empty password.
                                            Drarivio.setUser(username, "", SocialType.FACEBOOK, false);
                                            // A successful lookup means the account exists, so
                                            // login finishes directly and counts as coming from
                                            // registration.
                                            UsersService.getUser(username, new Callback<User>() {
                                                @Override
                                                public void onSuccess(User data) {
                                                    progressDialog.dismiss();
                                                    mFromRegistration = true;
                                                    onLoginSuccess();
                                                }

                                                @Override
                                                public void onFailure(Throwable caught) {
                                                    progressDialog.dismiss();
                                                    Drarivio.clearUser();
                                                    User user = new UserBuilder().setUsername(username)
                                                            .setPassword("")
                                                            .setEmail(email)
                                                            .setFirstName(firstName)
                                                            .setLastName(lastName)
                                                            .setGender(gender)
                                                            .build();
                                                    Intent registrationIntent = RegistrationActivity.buildIntent(LoginActivity.this);
                                                    registrationIntent.putExtra("user", user);
                                                    registrationIntent.putExtra("social", SocialType.FACEBOOK);
                                                    startActivityForResult(registrationIntent, REGISTER_FACEBOOK_REQUEST);
                                                }
                                            });
                                        }
                                    }
                            ).executeAsync();
                        }

                        // Cancel and error leave the screen as it is, with no message.
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onError(FacebookException exception) {
                        }
                    });
        }

    }

    /**
     * When this screen was opened for an anonymous user, Back restores that user if the current
     * one is no longer anonymous. A failed login here may already have replaced the user through
     * onLogin's setUser call. The follow-up getUser call passes no callback, so its result is not
     * handled.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (getIntent().hasExtra(EXTRA_DELETE_ANONYMOUS_USER)) {
            // switch back to the anonymous user
            if (!UsersService.isUserAnonymous(LoginActivity.this)) {
                Drarivio.setUser(UsersService.getAnonymousUserId(LoginActivity.this), "",
                        Drarivio.SocialType.NONE, true);
                UsersService.getUser(Drarivio.getUsername(), null);
            }
        }
    }

    /**
     * Prefills the username field; it is protected so a subclass can call it.
     */
    protected void setUsername(String username) {
        mUsernameText.setText(username);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent key) {
        if (actionId == EditorInfo.IME_ACTION_GO) {
            mFromRegistration = false;
            onLogin(SocialType.NONE);
            return false;
        }
        return false;
    }

    /**
     * Validates the fields, stores the credentials with Drarivio.setUser and, if used, the client
     * code, then confirms them with getUser. The username is trimmed but the password is not, and
     * a client code extra takes priority over the typed field.
     */
    private void onLogin(final SocialType socialType) {
        final String username = mUsernameText.getText().toString().trim();
        final String password = mPasswordText.getText().toString();
        final String clientCode;

        if (getIntent().hasExtra(EXTRA_CLIENT_CODE)) {
            clientCode = getIntent().getStringExtra(EXTRA_CLIENT_CODE);
        } else {
            clientCode = mClientCodeText.getText().toString().trim();
        }

        // Checks run in order: username, then password, then client code. The first empty one
        // shows its error on its field and stops the login.
        if (username.equals("")) {
            mUsernameText.setError(getResources().getString(R.string.enter_username));
            return;
        }

        // An empty password is accepted for the anonymous id (the skip path) and for FACEBOOK
        // logins (the Facebook registration result), since both of those accounts have empty
        // passwords.
        if (password.equals("")
                && !username.equals(UsersService.getAnonymousUserId(this))
                && socialType != SocialType.FACEBOOK) {
            mPasswordText.setError(getResources().getString(R.string.enter_password));
            return;
        }

        if (getResources().getBoolean(R.bool.drarivio_login_use_client_code)
                && clientCode.equals("")) {
            mClientCodeText.setError(getResources().getString(R.string.enter_client_code));
            return;
        }

        // This dialog also acts as a guard: both callbacks check isShowing, so a result that
        // arrives after it has gone is ignored.
        final ProgressDialog progressDialog = ProgressDialog.show(
                LoginActivity.this, "Please wait...", "Logging in...", true);

        // The last argument is true for every login type except FACEBOOK.
        Drarivio.setUser(username, password, socialType,
                        socialType != SocialType.FACEBOOK);

        // The client code is stored before the lookup, so the request and the later settings
        // reload in onLoginSuccess both use it.
        if (getResources().getBoolean(R.bool.drarivio_login_use_client_code)) {
            Drarivio.setClientCode(clientCode);
        }

        UsersService.getUser(username, new Callback<User>() {

            @Override
            public void onSuccess(User data) {
                if (!progressDialog.isShowing()) {
                    return;
                }
                progressDialog.dismiss();
                // Success also requires the stored username to still match the one entered. For
                // example, if "ann" was typed but Drarivio now reports "bob", the attempt is shown
                // as failed.
                if (username.equals(Drarivio.getUsername())) {
                    onLoginSuccess();
                } else {
                    loginFailure();
                }
            }

            @Override
            public void onFailure(Throwable caught) {
                if (!progressDialog.isShowing()) {
                    return;
                }
                progressDialog.dismiss();
                // A generic failure alert is shown only when checkCommonFailures returns false for
                // the error.
                if (!CallbackFailureChecker.checkCommonFailures(LoginActivity.this, caught)) {
                    loginFailure();
                }
            }
        });
    }

    /**
     * Shows a failure alert with an OK button and a shortcut to reset the password.
     */
    private void loginFailure() {
        new AlertDialog.Builder(LoginActivity.this)
                .setTitle(R.string.log_in_failure_title)
                .setMessage(R.string.log_in_failure_message)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.reset_password,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openResetPassword();
                            }
                        }).show();
    }

    /**
     * Opens the resetPasswordUrl page in WebViewActivity when that setting exists, and the native
     * ResetPasswordActivity otherwise.
     */
    private void openResetPassword() {
        Intent intent;

        if (Drarivio.getSettings().hasKey("resetPasswordUrl")) {
            intent = new Intent(LoginActivity.this, WebViewActivity.class);
            intent.setData(Uri.parse(
                    Drarivio.getSettings().getString("resetPasswordUrl", "")));
        } else {
            intent = new Intent(LoginActivity.this, ResetPasswordActivity.class);
        }

        // pass this activity's extras on to the reset password screen
        if (getIntent() != null
                && getIntent().getExtras() != null) {
            // All extras this screen received, such as the client code, are copied onto the reset
            // password intent.
            intent.putExtras(getIntent());
        }
        startActivity(intent);
    }

    /**
     * A web registration page returns no result, so it starts no automatic login. The native
     * RegistrationActivity is started for a result so onActivityResult can log the new account in.
     */
    protected void onRegister() {
        if (Drarivio.getSettings().hasKey("registrationUrl")) {
            Intent registrationWebView = new Intent(LoginActivity.this,
                    WebViewActivity.class);
            registrationWebView.setData(Uri.parse(
                    Drarivio.getSettings().getString("registrationUrl", "")));
            startActivity(registrationWebView);
        } else {
            startActivityForResult(
                    RegistrationActivity.buildIntent(LoginActivity.this), REGISTER_REQUEST);
        }
    }

    /**
     * Every result is first passed to the shared Facebook callback manager, because the
     * LoginButton's result arrives here and only reaches the callback registered in onCreate
     * through it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (((DrarivioApplication) getApplication()).getCallbackManager() != null) {
            ((DrarivioApplication) getApplication()).getCallbackManager().onActivityResult(requestCode, resultCode, data);
        }
        // After a successful registration, the returned "username" and "password" extras are put
        // into the fields and the login runs at once. data is read without a null check on this
        // path.
        if (resultCode == Activity.RESULT_OK
                && (requestCode == REGISTER_REQUEST
                || requestCode == REGISTER_FACEBOOK_REQUEST)) {
            mUsernameText.setText(data.getStringExtra("username"));
            mPasswordText.setText(data.getStringExtra("password"));
            mFromRegistration = true;
            // REGISTER_FACEBOOK_REQUEST maps to FACEBOOK, so the empty password from Facebook
            // registration passes onLogin's password check.
            onLogin(requestCode == REGISTER_REQUEST ? SocialType.NONE : SocialType.FACEBOOK);
        }
    }

    /**
     * Registers an account under the anonymous id with an empty password, then logs in as that id
     * through onLogin. Registering first makes sure the account exists before the getUser lookup.
     */
    private void onSkip() {
        final ProgressDialog progressDialog = ProgressDialog.show(
                LoginActivity.this, "Please wait...", "Logging in...", true);
        final String uid = UsersService.getAnonymousUserId(LoginActivity.this);
        UsersService.registerUser(new UserBuilder(uid, "").build(),
                new Callback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        progressDialog.dismiss();
                        mUsernameText.setText(uid);
                        mPasswordText.setText("");
                        mFromRegistration = false;
                        onLogin(SocialType.NONE);
                    }

                    @Override
                    public void onFailure(Throwable caught) {
                        progressDialog.dismiss();

                        // USER_ALREADY_EXISTS is treated like success, so pressing skip again on
                        // the same device reuses the existing anonymous account.
                        if (caught instanceof StatusCodeException) {
                            StatusCodeException e = (StatusCodeException) caught;
                            if (e.getStatus() != null
                                    && e.getStatus().getStatusType()
                                    == Status.StatusType.USER_ALREADY_EXISTS) {
                                mUsernameText.setText(uid);
                                mPasswordText.setText("");
                                mFromRegistration = false;
                                onLogin(SocialType.NONE);
                                return;
                            }
                        }

                        // Any other failure that checkCommonFailures does not handle shows the
                        // exception's message in an alert.
                        if (!CallbackFailureChecker.checkCommonFailures(LoginActivity.this, caught)) {
                            new AlertDialog.Builder(LoginActivity.this)
                                    .setTitle(R.string.log_in_failure_title)
                                    .setMessage(caught.getMessage())
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        }
                    }
                });
    }

    /**
     * Deletes the earlier anonymous account using the token captured in onCreate, passing no
     * callback, so the outcome of the delete is not handled. It then starts the permission chain
     * that leads to the next screen.
     */
    private void onLoginSuccess() {
        if (getIntent().hasExtra(EXTRA_DELETE_ANONYMOUS_USER)) {
            UsersService.deleteUser(UsersService.getAnonymousUserId(LoginActivity.this), previousToken, null);
        }
        if (getResources().getBoolean(R.bool.drarivio_login_use_client_code)) {
            // With client codes, settings are loaded again after login, once onLogin has called
            // Drarivio.setClientCode.
            SettingsService.loadSettings(new Callback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    requestNotificationPermission(LoginActivity.this);
                }

                @Override
                public void onFailure(Throwable caught) {
                    if (!CallbackFailureChecker.checkCommonFailures(LoginActivity.this, caught)) {
                        try {
                            new AlertDialog.Builder(LoginActivity.this)
                                    .setTitle(R.string.error_no_internet_title)
                                    .setMessage("We are having a problem connecting to the server.  Please try again later.\n" + caught.toString())
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            System.exit(0);
                                        }
                                    })
                                    .show();
                        } catch (Exception e) {
                        }
                    }
                }
            });
        } else {
            requestNotificationPermission(LoginActivity.this);
        }
    }

    /**
     * Every outcome is meant to end in the activity's own onRequestPermissionsResult with
     * REQUEST_NOTIFICATION_PERMISSIONS. An existing grant reports it right away, and otherwise the
     * system reports it after requestPermissions. The method is static and takes any Activity, so
     * the result goes to whichever activity calls it.
     */
    public static void requestNotificationPermission(final Activity activity) {
        // Below API 23 there are no runtime permissions, so the result is reported at once as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            activity.onRequestPermissionsResult(REQUEST_NOTIFICATION_PERMISSIONS, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        } else {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) {
                activity.onRequestPermissionsResult(REQUEST_NOTIFICATION_PERMISSIONS, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
            } else {
                // When a rationale is due, the explanation is shown first, and the system request
                // is made only when its OK button is pressed.
                if (activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    new AlertDialog.Builder(activity)
                            .setTitle("Stay up to date!")
                            .setMessage("We will sometimes alert you to new deals or messages for your information.  Please enable app notifications to stay up to date!")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                            REQUEST_NOTIFICATION_PERMISSIONS);
                                }
                            })
                            .show();
                } else {
                    activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            REQUEST_NOTIFICATION_PERMISSIONS);
                }
            }
        }
    }

    /**
     * Follows the same pattern as requestNotificationPermission, but for BLUETOOTH_SCAN with its
     * own request code and rationale text.
     */
    public static void requestBluetoothScanPermission(final Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            activity.onRequestPermissionsResult(REQUEST_BLUETOOTH_SCAN_PERMISSIONS, new String[]{Manifest.permission.BLUETOOTH_SCAN}, new int[]{PackageManager.PERMISSION_GRANTED});
        } else {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED) {
                activity.onRequestPermissionsResult(REQUEST_BLUETOOTH_SCAN_PERMISSIONS, new String[]{Manifest.permission.BLUETOOTH_SCAN}, new int[]{PackageManager.PERMISSION_GRANTED});
            } else {
                if (activity.shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN)) {
                    new AlertDialog.Builder(activity)
                            .setTitle("Scan for beacons?")
                            .setMessage("This app will scan for beacons occasionally to support special deals in specific geographical areas.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN},
                                            REQUEST_BLUETOOTH_SCAN_PERMISSIONS);
                                }
                            })
                            .show();
                } else {
                    activity.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN},
                            REQUEST_BLUETOOTH_SCAN_PERMISSIONS);
                }
            }
        }
    }

    /**
     * Does nothing here; the forgot-username link calls it.
     */
    protected void onForgotUsername() {
    }

    /**
     * The grant results are not checked, so a denial moves the chain on just like a grant. The
     * notification step leads to the Bluetooth step, and the Bluetooth step gets the next screen
     * from onLoggedIn, using mFromRegistration and this screen's extras, starts it and then
     * finishes this screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_NOTIFICATION_PERMISSIONS) {
            requestBluetoothScanPermission(this);
        } else if (requestCode == REQUEST_BLUETOOTH_SCAN_PERMISSIONS) {
            Intent toStart = ((DrarivioApplication) getApplication()).onLoggedIn(mFromRegistration, getIntent().getExtras(), this);
            startActivity(toStart);
            finish();

        }
    }
}
