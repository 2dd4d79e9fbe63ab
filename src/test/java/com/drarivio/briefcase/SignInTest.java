/*
 * Exercises the sign-in flows end to end under Robolectric: log-in, the splash, skipping, client
 * codes, registration, password reset, Facebook, the sponsor image, the minimum version check and
 * log-out. Each test picks its backend through the drarivio.backend system property, and @After
 * clears the properties again. Tests check what the screens start through shadows of the
 * application: started intents, dialogs and started or stopped services. next() passes over
 * permission prompts, and grantPermissions answers the notification and Bluetooth prompts that
 * come before the main screen. Some tests use an mcc resource qualifier to pick another set of
 * resources.
 */
package com.drarivio.briefcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.CredentialSelectionActivity;
import com.drarivio.android.ui.activities.KioskActivity;
import com.drarivio.android.ui.activities.LoginActivity;
import com.drarivio.android.ui.activities.MainActivity;
import com.drarivio.android.ui.activities.RegistrationActivity;
import com.drarivio.android.ui.activities.ResetPasswordActivity;
import com.drarivio.android.ui.activities.SplashScreen;
import com.drarivio.android.ui.activities.WebViewActivity;
import com.drarivio.android.ui.fragments.RewardsFragment;
import com.drarivio.android.ui.location.GeoFence;
import com.drarivio.android.ui.location.LocationMonitor;
import com.drarivio.sdk.entities.User;
import com.drarivio.sdk.services.DeviceService;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.UsersService;

import java.io.File;
import java.security.Permission;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /** The sample's users with other settings: pages instead of forms, email as username, a sponsor ad. */
    static final String BACKEND = "src/test/resources/signin-backend.json";

    /**
     * The shadow of this application records every activity and service started or stopped, which
     * next() and the service assertions read.
     */
    final DrarivioApplication app = (DrarivioApplication) RuntimeEnvironment.getApplication();

    @After
    public void sampleBackend() {
        // Clearing both properties after each test means the next test starts from the default
        // backend and the default Facebook identity.
        System.clearProperty("drarivio.backend");
        System.clearProperty("facebook.identity");
    }

    /** Restarts the SDK on that backend and starts loading its settings, as a launch does. */
    void useBackend(String path) {
        System.setProperty("drarivio.backend", path);
        Drarivio.setApiKey("briefcase-demo-key", app);
        // This only starts loading; callers idle the looper before they rely on the new settings.
        app.loadSettings();
    }

    static void idle() {
        // Runs only the main-looper tasks that are due now, unlike Sdk.idle, which also advances
        // the clock by 100 ms.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click lets the handlers and callbacks it posts run before the caller
        // asserts.
        idle();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String title() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /** The next screen started (the permission prompts aside). */
    Intent next() {
        // Permission prompts are themselves started activities, so they are skipped. The loop
        // returns null once nothing more was started.
        Intent next;
        do {
            next = shadowOf(app).getNextStartedActivity();
        } while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()));
        return next;
    }

    /** Grants the notification then the Bluetooth permission request, each if still asked; returns the screen started next. */
    String grantPermissions(Activity activity) {
        // The order matters because grantRequested checks the last request. Each grant dispatches
        // its result and idles, so the Bluetooth request has been made by the time the loop
        // reaches it.
        for (String permission : new String[]{Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_SCAN}) {
            // A permission that is already granted is never asked for, so it is passed over
            // instead of expecting a request.
            if (app.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                assertEquals(permission, Sdk.grantRequested(activity).requestedPermissions[0]);
            }
        }
        return next().getComponent().getClassName();
    }

    /**
     * A null intent is allowed and used for screens that need no extras.
     */
    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    LoginActivity login() {
        // Lets pending settings work finish before the login screen reads it.
        idle();
        return start(LoginActivity.class, null);
    }

    SplashScreen splash() {
        SplashScreen splash = start(SplashScreen.class, null);
        // Advances the clock five seconds so the splash's delayed work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return splash;
    }

    @Test
    public void logInWithUsernameAndPassword() {
        LoginActivity login = login();
        EditText username = login.findViewById(R.id.username);
        EditText password = login.findViewById(R.id.password);
        // button1 is log in. An empty form stops at the username error first and only checks the
        // password afterwards.
        click(login, android.R.id.button1);
        assertEquals(app.getString(R.string.enter_username), username.getError().toString());
        username.setText("alice");
        click(login, android.R.id.button1);
        assertEquals(app.getString(R.string.enter_password), password.getError().toString());

        // A wrong password shows the failure dialog, and its negative button opens the password
        // reset screen.
        password.setText("briefcase2");
        click(login, android.R.id.button1);
        assertEquals(app.getString(R.string.log_in_failure_title), title());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(ResetPasswordActivity.class.getName(), next().getComponent().getClassName());

        password.setText("briefcase1");
        click(login, android.R.id.button1);
        // Success leads to the class named in the main_activity_class_fqn string resource, after
        // both permission prompts.
        assertEquals(app.getString(R.string.main_activity_class_fqn), grantPermissions(login));
        assertTrue(login.isFinishing());
        // Logging in starts GeoFence and then LocationMonitor, in that order.
        assertEquals(GeoFence.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(LocationMonitor.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void returningUserLogsInFromTheSplash() {
        idle();
        // Stores alice's saved credentials and loads her profile, then switches to the stubs
        // backend the launch will use.
        Drarivio.setUser("alice", "briefcase1", Drarivio.SocialType.NONE, true);
        UsersService.getUser("alice", null);
        idle();
        useBackend("stubs/backend.json");

        // a skippable launch logs in at once, and not once more when the splash's time is up
        idle();
        // The skippable flag makes the splash log in at once instead of waiting for its timer.
        SplashScreen skipped = start(SplashScreen.class, new Intent().putExtra(SplashScreen.EXTRA_SKIPPABLE, true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(MainActivity.class.getName(), grantPermissions(skipped));
        assertNull(next());

        // A plain splash also logs the stored user in once its time is up, and her profile is
        // loaded.
        assertEquals(MainActivity.class.getName(), grantPermissions(splash()));
        assertEquals("Alice", Drarivio.getUser().firstName);
    }

    @Test
    public void aLoginRequiredTileOpensItsOwnScreenAfterLogIn() {
        idle();
        // Granting both permissions up front means no prompts come up, so next() returns the
        // screens directly.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_SCAN);
        // button3 skips login and goes to the main screen.
        click(login(), android.R.id.button3);
        start(MainActivity.class, next());
        KioskActivity kiosk = start(KioskActivity.class, next());
        // The tile's settings mark it login_required, so tapping it yields a login intent instead
        // of its own screen.
        LoginActivity login = start(LoginActivity.class, KioskHelper.run(kiosk, "Rewards", "serviceName,getRewards;login_required,true"));
        type(login, R.id.username, "alice");
        type(login, R.id.password, "briefcase1");
        click(login, android.R.id.button1);
        // After log-in the main screen comes first, then the tile's Rewards screen, and nothing
        // after it.
        start(MainActivity.class, next());
        assertEquals(RewardsFragment.class.getName(), next().getStringExtra("EXTRA_FRAGMENT_CLASS_NAME"));
        assertNull(next());
    }

    @Test
    public void skipLoginTheFirstTimeAndAgain() {
        // Running twice shows that skipping still works once an anonymous user is already set.
        for (int time = 0; time < 2; time++) {
            LoginActivity login = login();
            click(login, android.R.id.button3);
            assertEquals(MainActivity.class.getName(), grantPermissions(login));
            // Skipping sets the username to the anonymous id that UsersService derives for this
            // app.
            assertEquals(UsersService.getAnonymousUserId(app), Drarivio.getUsername());
        }
    }

    @Test
    @Config(qualifiers = "mcc001")
    public void splashSkipsLoginWhenSetToAutoSkip() {
        idle();
        // Under this qualifier the splash goes straight to the main screen as the anonymous user.
        assertEquals(MainActivity.class.getName(), grantPermissions(splash()));
        assertEquals(UsersService.getAnonymousUserId(app), Drarivio.getUsername());
    }

    @Test
    @Config(qualifiers = "mcc002")
    public void clientCodeAccountsLoadThatCodesSettings() {
        idle();
        CredentialSelectionActivity accounts = start(CredentialSelectionActivity.class, LoginActivity.buildIntent(app));
        // A blank code gives "Missing Client Code" and an unknown one gives "Invalid client code";
        // each answer is a dialog title.
        String[][] refusals = {{" ", "Missing Client Code"}, {"NOPE", "Invalid client code"}};
        for (String[] refusal : refusals) {
            type(accounts, android.R.id.input, refusal[0]);
            click(accounts, android.R.id.button1);
            assertEquals(refusal[1], title());
        }
        type(accounts, android.R.id.input, "ACME");
        click(accounts, android.R.id.button1);
        // An accepted code opens the login screen, carrying the code as an extra.
        Intent intent = next();
        assertEquals("ACME", intent.getStringExtra(LoginActivity.EXTRA_CLIENT_CODE));
        // ACME's settings turn registration off
        LoginActivity login = start(LoginActivity.class, intent);
        assertEquals(View.GONE, login.findViewById(android.R.id.button2).getVisibility());
    }

    @Test
    @Config(qualifiers = "mcc003")
    public void clientCodeTypedOnTheLoginScreen() {
        LoginActivity login = login();
        type(login, R.id.username, "alice");
        type(login, R.id.password, "briefcase1");
        // Under this qualifier the login screen also needs a client code, and log-in is blocked
        // until one is typed.
        click(login, android.R.id.button1);
        EditText clientCode = login.findViewById(R.id.client_code);
        assertEquals(app.getString(R.string.enter_client_code), clientCode.getError().toString());

        clientCode.setText("ACME");
        click(login, android.R.id.button1);
        assertEquals(MainActivity.class.getName(), grantPermissions(login));
        // Logging in with ACME applies ACME's settings, such as its primary color.
        assertEquals("#2E7D32", Drarivio.getSettings().getString("primaryColor", null));
    }

    /**
     * Form fields are found by tag under the content view, so a field the settings leave out comes
     * back null.
     */
    static View field(Activity form, String name) {
        return form.findViewById(android.R.id.content).findViewWithTag(name);
    }

    static void fill(Activity form, String name, String text) {
        ((EditText) field(form, name)).setText(text);
    }

    /**
     * Null when the field shows no error.
     */
    static String error(Activity form, String name) {
        CharSequence error = ((EditText) field(form, name)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void registerFromTheLoginScreenThenLogIn() {
        LoginActivity login = login();
        click(login, android.R.id.button2);
        // Registration is started for a result; its intent is kept so the result can be delivered
        // back later.
        ShadowActivity.IntentForResult registration = shadowOf(login).getNextStartedActivityForResult();
        RegistrationActivity form = start(RegistrationActivity.class, registration.intent);
        ViewGroup rows = form.findViewById(R.id.registration_form);
        StringBuilder names = new StringBuilder();
        // Only tagged rows are fields, and their order follows the form settings.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).getTag() != null) names.append(rows.getChildAt(i).getTag()).append(',');
        }
        assertEquals("username,password,confirmPassword,firstName,lastName,email,phone,gender,postalCode,optinEmail,", names.toString());

        // Three faults at once: no username, passwords that differ, and an email without @. Every
        // error shows together and the form stays open.
        fill(form, "password", "secret1");
        fill(form, "confirmPassword", "secret2");
        fill(form, "email", "dana.example.com");
        click(form, android.R.id.button1);
        assertEquals("This field is required.", error(form, "username"));
        assertEquals(form.getString(R.string.passwords_differ), error(form, "confirmPassword"));
        assertEquals("Please enter a valid email address.", error(form, "email"));
        assertFalse(form.isFinishing());

        fill(form, "username", "dana");
        fill(form, "confirmPassword", "secret1");
        fill(form, "email", "dana@example.com");
        // The postal code is checked later among the logged-in user's attributes.
        fill(form, "postalCode", "94107");
        click(form, android.R.id.button1);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        Intent result = shadowOf(form).getResultIntent();
        // The form hands the new username and password back to the login screen.
        assertEquals("dana secret1", result.getStringExtra("username") + " " + result.getStringExtra("password"));

        // Delivers the form's result as Android would, and the login screen then logs in with
        // those credentials.
        shadowOf(login).receiveResult(registration.intent, Activity.RESULT_OK, result);
        idle();
        assertEquals(MainActivity.class.getName(), grantPermissions(login));
        assertEquals("94107", Drarivio.getUser().getAttributes().get("postalCode"));
    }

    @Test
    public void registerWithEmailAsUsernameTakesTheCorrectedOneAndLogsIn() {
        // That backend uses the email as the username, so the form has no username field.
        useBackend(BACKEND);
        idle();
        RegistrationActivity form = start(RegistrationActivity.class, RegistrationActivity.buildIntent(app));
        assertNull(field(form, "username"));
        fill(form, "email", "carol@example.com");
        fill(form, "password", "secret1");
        fill(form, "confirmPassword", "secret1");
        click(form, android.R.id.button1);
        assertEquals(app.getString(R.string.registration_failure_title), title());

        fill(form, "email", "erin@example.com");
        click(form, android.R.id.button1);
        // On success the username handed back is the email itself.
        assertEquals("erin@example.com", shadowOf(form).getResultIntent().getStringExtra("username"));
        LoginActivity login = login();
        type(login, R.id.username, "erin@example.com");
        type(login, R.id.password, "secret1");
        click(login, android.R.id.button1);
        assertEquals(MainActivity.class.getName(), grantPermissions(login));
    }

    @Test
    public void resetPasswordForAUsernameOrEmail() {
        idle();
        ResetPasswordActivity reset = start(ResetPasswordActivity.class, null);
        EditText input = reset.findViewById(android.R.id.input);
        // An empty input shows the hint as its error, and an unknown name gives the failure
        // dialog.
        click(reset, android.R.id.button1);
        assertEquals(app.getString(R.string.reset_password_hint), input.getError().toString());
        input.setText("nobody");
        click(reset, android.R.id.button1);
        assertEquals(app.getString(R.string.reset_password_failure_title), title());

        input.setText("alice");
        click(reset, android.R.id.button1);
        assertEquals(app.getString(R.string.reset_password_sent_title), title());
        // The reset is sent to alice's email address, not to her username.
        assertEquals("[alice@example.com]", UsersService.RESETS.toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button on the sent dialog closes the screen.
        assertTrue(reset.isFinishing());
    }

    @Test
    public void registrationAndResetPagesSetInSettingsOpenInstead() {
        useBackend(BACKEND);
        LoginActivity login = login();
        // no Facebook settings there: no Facebook button
        assertEquals(0, ((ViewGroup) login.findViewById(R.id.facebook_login_holder)).getChildCount());
        int[] links = {android.R.id.button2, R.id.reset_password};
        String[] urls = {"registrationUrl", "resetPasswordUrl"};
        // With page URLs in the settings, both links open the web view on those URLs instead of
        // the built-in screens.
        for (int i = 0; i < links.length; i++) {
            click(login, links[i]);
            Intent page = next();
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(Drarivio.getSettings().getString(urls[i], null), page.getDataString());
        }
    }

    @Test
    public void facebookRegistersANewIdentityThenLogsItIn() {
        LoginActivity login = login();
        ((ViewGroup) login.findViewById(R.id.facebook_login_holder)).getChildAt(0).performClick();
        idle();
        ShadowActivity.IntentForResult registration = shadowOf(login).getNextStartedActivityForResult();
        // A Facebook identity with no account yet opens registration, with a user filled from the
        // profile.
        assertEquals("casey.morgan@example.com", ((User) registration.intent.getSerializableExtra("user")).email);
        RegistrationActivity form = start(RegistrationActivity.class, registration.intent);
        // A social registration asks for no password, and the first name comes from the profile.
        assertNull(form.findViewById(android.R.id.content).findViewWithTag("password"));
        assertEquals("Casey", ((EditText) form.findViewById(android.R.id.content).findViewWithTag("firstName")).getText().toString());
        click(form, android.R.id.button1);
        shadowOf(login).receiveResult(registration.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        idle();
        assertEquals(MainActivity.class.getName(), grantPermissions(login));
        // The username is built from the social type, the profile id and the full name.
        String username = "FACEBOOK.10000000001.Casey Morgan";
        assertEquals(username, Drarivio.getUsername());

        // that identity now has an account: the button logs it in
        login = login();
        ((ViewGroup) login.findViewById(R.id.facebook_login_holder)).getChildAt(0).performClick();
        // Now that the account exists, the same button logs it in directly.
        idle();
        assertEquals(MainActivity.class.getName(), grantPermissions(login));

        // a current Facebook session logs in from the splash and the main screen
        Drarivio.clearUser();
        // With the stored user cleared, the splash restores the Facebook user on its own.
        assertEquals(MainActivity.class.getName(), grantPermissions(splash()));
        assertEquals(username, Drarivio.getUsername());
        Drarivio.clearUser();
        start(MainActivity.class, null);
        // The main screen alone also restores that user.
        assertEquals(username, Drarivio.getUsername());

        // the profile request fails: the splash shows the login page, the main screen sets no user
        System.setProperty("facebook.identity", "no-such-identity.json");
        Drarivio.clearUser();
        splash();
        // When the profile request fails, the splash falls back to the login page, and the main
        // screen leaves the user unset.
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        start(MainActivity.class, null);
        assertNull(Drarivio.getUsername());
    }

    @Test
    public void belowTheMinimumVersionTheSplashStops() {
        idle();
        // LEGACY on that backend is below the minimum version. The splash shows a dialog that
        // can't be dismissed and starts no screen.
        Drarivio.setClientCode("LEGACY");
        useBackend(BACKEND);
        splash();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.min_version_check_failure_title), title());
        assertFalse(shadowOf(dialog).isCancelable());
        assertNull(next());
    }

    @Test
    public void sponsorOnTheSplashThenOnTheLoginScreenAndHelpPages() throws Exception {
        idle();
        // The default backend has no sponsor, so the image stays hidden.
        assertEquals(View.GONE, login().findViewById(R.id.sponsor_image).getVisibility());
        useBackend(BACKEND);
        SplashScreen splash = start(SplashScreen.class, null);
        File cached = new File(app.getCacheDir(), "SponsorImage");
        // The image download is off the main thread, so this sleeps for real and idles, up to 200
        // rounds of 100 ms (20 s).
        for (int wait = 0; wait < 200 && !cached.exists(); wait++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(cached.exists());
        // The sponsor image takes the place of the icon.
        assertEquals(View.GONE, splash.findViewById(android.R.id.icon).getVisibility());
        assertTrue(((ImageView) splash.findViewById(R.id.sponsor_image)).getDrawable() != null);

        // Back on the stubs backend, the login screen still shows the sponsor from the cached
        // image.
        useBackend("stubs/backend.json");
        LoginActivity login = login();
        assertEquals(View.VISIBLE, login.findViewById(R.id.sponsor_image).getVisibility());
        // The FAQ and terms links open the web view on their URLs from the settings.
        int[] links = {R.id.faqs, R.id.terms};
        String[] urls = {"faqUrl", "termsOfServiceUrl"};
        for (int i = 0; i < links.length; i++) {
            click(login, links[i]);
            Intent page = next();
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(Drarivio.getSettings().getString(urls[i], null), page.getDataString());
        }
    }

    /** Logs alice in, opens the main screen and taps its close button, refusing the process exit. */
    File logOut(String backend) throws Exception {
        useBackend(backend);
        Drarivio.setUser("alice", "briefcase1", Drarivio.SocialType.NONE, true);
        UsersService.getUser("alice", null);
        idle();
        File cached = new File(app.getCacheDir(), "page.html");
        // Plants a cached page so callers can check whether log-out deletes it; createNewFile also
        // asserts it didn't exist before.
        assertTrue(cached.createNewFile());
        MainActivity main = start(MainActivity.class, null);
        while (next() != null) ;
        SecurityManager before = System.getSecurityManager();
        // Allows every permission except exit. System.exit then throws instead of ending the test
        // JVM, and the finally block restores the previous manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            main.findViewById(android.R.id.closeButton).performClick();
            // Reached only if the close button never tried to exit.
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        idle();
        assertNull(Drarivio.getUsername());
        Intent splash = next();
        assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
        // The splash is restarted with CLEAR_TASK, so no earlier screen stays behind it.
        assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        return cached;
    }

    @Test
    public void logOutClearsTheUserAndStopsLocationAndPush() throws Exception {
        // On the stubs backend log-out deletes the cached page, stops both location services in
        // start order and unregisters the device.
        assertFalse(logOut("stubs/backend.json").exists());
        assertEquals(GeoFence.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(LocationMonitor.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(DeviceService.CALLS.contains("unregisterDevice"));
    }

    @Test
    public void logOutKeepsNotificationsWhenTheyRunWhileLoggedOut() throws Exception {
        // That backend keeps notifications while logged out: no service is stopped and the device
        // stays registered.
        logOut(BACKEND);
        assertNull(shadowOf(app).getNextStoppedService());
        assertFalse(DeviceService.CALLS.contains("unregisterDevice"));
    }
}
