package com.drarivio.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import androidx.multidex.MultiDexApplication;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.drarivio.android.ui.activities.LocationDetails;
import com.drarivio.android.ui.activities.SplashScreen;
import com.drarivio.android.ui.entities.GroupsCustomProfileEntry;
import com.drarivio.android.ui.entities.UserProfileField;
import com.drarivio.android.ui.fragments.ProfileBaseFragment;
import com.drarivio.android.ui.location.GeoFence;
import com.drarivio.android.ui.location.LocationMonitor;
import com.drarivio.android.ui.messaging.DrarivioMessagingService;
import com.drarivio.android.ui.views.KioskActionHandler;
import com.drarivio.sdk.services.AuthenticationService;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.DeviceService;
import com.drarivio.sdk.services.MetricsService;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.SettingsService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DrarivioApplication extends MultiDexApplication
{
    private static final String TAG = DrarivioApplication.class.getName();
    private static final String QA_ENVIRONMENT_KEY = "QA_ENVIRONMENT";

    private SharedPreferences mSharedPrefs;
    private boolean mSettingsLoaded = false;
    private Throwable mSettingsError = null;
    private Callback<Void> mSettingsListener;
    private CallbackManager mCallbackManager;

    @Override
    public void onCreate() {
        super.onCreate();

        mSharedPrefs = getSharedPreferences("DRARIVIO_UI", MODE_PRIVATE);

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader.getInstance().init(config);

        // The QA flag is seeded from the drarivio_testing_environment resource only on first
        // launch. After that the stored value wins, so changing the resource alone does not switch
        // an installed app's environment.
        if (!mSharedPrefs.contains(QA_ENVIRONMENT_KEY)) {
            mSharedPrefs.edit().putBoolean(QA_ENVIRONMENT_KEY, getResources().getBoolean(R.bool.drarivio_testing_environment)).apply();
        }

        String drarivioApiKey;
        // This is read only here in onCreate, so a value saved by setUseQaEnvironment takes effect
        // on the next process start, not immediately.
        if (mSharedPrefs.getBoolean(QA_ENVIRONMENT_KEY, getResources().getBoolean(R.bool.drarivio_testing_environment))) {
            drarivioApiKey = getResources().getString(R.string.drarivio_testing_api_key);
            Drarivio.setTesting(true);
        } else {
            drarivioApiKey = getResources().getString(R.string.drarivio_api_key);
        }
        // Startup fails hard when the chosen environment's key string is empty, so QA and
        // production each need their own non-empty key.
        if (drarivioApiKey == null || drarivioApiKey.length() == 0) {
            throw new IllegalStateException("You must provide a value for drarivio_api_key in strings.xml");
        }
        Drarivio.setApiKey(drarivioApiKey, this);
        Drarivio.setLogging(true);

        AuthenticationService.setSocialTokenHandler(new AuthenticationService.SocialTokenHandler()
        {
            @Override
            public String getToken(Drarivio.SocialType socialType)
            {
                // A token is supplied only for Facebook and only while a current access token
                // exists; every other case answers null.
                if (socialType == Drarivio.SocialType.FACEBOOK && AccessToken.getCurrentAccessToken() != null)
                {
                    return AccessToken.getCurrentAccessToken().getToken();
                }
                return null;
            }
        });

        MetricsService.send(MetricsService.Type.APPLICATION_START, null, this, null);

        loadSettings();

        boolean isDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (isDebug) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
    }

    /**
     * Call SettingsService.loadSettings and keep track of whether settings loaded
     * successfully.  If it fails call loadSettings again to retry.  To track whether
     * settings have been loaded successfully or not use {@link DrarivioApplication#hasLoadedSettings()}
     */
    public void loadSettings() {
        // Both flags are cleared before the request, so hasLoadedSettings reports false and no
        // stale error is replayed until this load finishes.
        mSettingsLoaded = false;
        mSettingsError = null;
        SettingsService.loadSettings(new Callback<Void>() {

            @Override
            public void onSuccess(Void param) {
                mSettingsLoaded = true;
                // Facebook setup depends on values from the loaded settings, so it can only run
                // after success. Until then getCallbackManager returns null.
                initFacebook();
                if (mSettingsListener != null) mSettingsListener.onSuccess(null);
            }

            @Override
            public void onFailure(Throwable error) {
                mSettingsError = error;
                if (mSettingsListener != null) mSettingsListener.onFailure(error);
            }
        });
    }

    /**
     * Returns whether settings have been loaded successfully.  Use this if you are putting up
     * UI that prevents a user from doing certain tasks when settings are critical.  Then call
     * loadSettings again once the user agrees to retry.
     *
     * @return whether settings have been loaded successfully when this method is called.
     */
    public boolean hasLoadedSettings() {
        return mSettingsLoaded;
    }

    /**
     * Provide a listener for settings loading. If you register a listener after
     * settings have already loaded or failed to load, then it will be passed that
     * data immediately.
     *
     * @param listener A callback for listening for when settings have loaded or failed
     */
    public void setSettingsListener(Callback<Void> listener) {
        // Only one listener is held; setting a new one replaces the previous one, and null
        // detaches it.
        mSettingsListener = listener;
        if (mSettingsListener == null) return;

        // Success and failure never set both flags, so at most one of these replays fires.
        if (mSettingsError != null) mSettingsListener.onFailure(mSettingsError);
        else if (mSettingsLoaded) mSettingsListener.onSuccess(null);
    }

    private void initFacebook() {
        // Facebook is initialised only when both keys are present; logout checks the same pair
        // before calling into the Facebook SDK.
        if (Drarivio.getSettings().hasKey("facebookAppId") && Drarivio.getSettings().hasKey("facebookClientToken")) {
            FacebookSdk.setApplicationId(Drarivio.getSettings().getString("facebookAppId", null));
            FacebookSdk.setClientToken(Drarivio.getSettings().getString("facebookClientToken", null));
            FacebookSdk.sdkInitialize(getApplicationContext());
            mCallbackManager = CallbackManager.Factory.create();
        }
    }

    /**
     * Tell the application whether it should use the QA or Prod Drarivio environment
     * @param useQaEnvironment true in QA or false in Prod.
     */
    public void setUseQaEnvironment(boolean useQaEnvironment) {
        mSharedPrefs.edit().putBoolean(QA_ENVIRONMENT_KEY, useQaEnvironment).apply();
    }

    /**
     * Get a list of all UserProfileFields supported by the UI library, select the ones that
     * the Drarivio Manager was configured for, and return them.
     *
     * @return The list of fields to display
     */
    public List<UserProfileField> getProfileFields() {
        List<UserProfileField> configured = new ArrayList<>();
        List<UserProfileField> all = getAvailableProfileFields();
        String attrsToShow = Drarivio.getSettings().getString("registrationAttributes", "username,password,firstName,lastName,email,phone,age,gender,postalCode,optinEmail,optinPhone,optinPush");

        // A confirmPassword entry is inserted right after the first "password". With the default
        // list, index is 9, the split falls at 17, and the result is
        // "username,password,confirmPassword,firstName,...".
        int index = attrsToShow.indexOf("password");
        if (index >= 0) {
            String start = attrsToShow.substring(0, index + "password".length());
            String end = attrsToShow.substring(index + "password".length());

            attrsToShow = start + ",confirmPassword" + end;
        }

        // The output order follows the settings string. Names with no matching field are logged
        // and skipped, and a repeated name adds the field again.
        for (String attr : attrsToShow.split(",")) {
            boolean found = false;
            for (UserProfileField field : all) {
                if (attr.equals(field.name)) {
                    found = true;
                    configured.add(field);
                    break;
                }
            }

            if (!found) {
                Log.e(TAG, "Unable to find user profile field for requested registration attribute: " + attr);
            }
        }

        // Email is removed first so it cannot appear twice. If username is not configured, email
        // ends up dropped entirely.
        if (Drarivio.getSettings().getBoolean("useEmailAsUsername", false) == true) {
            configured.remove(UserProfileField.email);
            int usernameIndex = configured.indexOf(UserProfileField.username);
            if (usernameIndex >= 0) {
                // replace the username field with an email field in the same position.
                configured.set(usernameIndex, new UserProfileField("email", UserProfileField.FieldType.Email, R.string.user_profile_email, UserProfileField.emailChecker));
            }
        }

        // An unset value marks no field as required.
        List<String> required = Arrays.asList(Drarivio.getSettings().getString("requiredRegistrationAttributes", "").split(","));

        for (int i = 0; i < configured.size(); i++) {
            UserProfileField field = configured.get(i);
            // The replacement happens in place, keeping the order. The wrapped field keeps its
            // original checker inside RequiredFieldChecker.
            if (required.contains(field.name)) {
                UserProfileField requiredField = new UserProfileField(field, new UserProfileField.RequiredFieldChecker(field.checker));
                configured.set(i, requiredField);
            }
        }

        return configured;
    }

    /**
     * Use this method to provide additional information to the UI library's default
     * profile form.  For example, override this method and return a list of custom
     * profile entries to add custom rows to the settings dialog.
     *
     * @return A list of custom profile entries to display in the settings dialog
     */
    public List<ProfileBaseFragment.CustomProfileEntry> getCustomProfileFields() {
        List<ProfileBaseFragment.CustomProfileEntry> fields = new ArrayList<>();
        fields.add(new GroupsCustomProfileEntry());
        return fields;
    }

    /**
     * Use reflection to parse the UserProfileField class and return all of the available static
     * fields.  Do not override this method.
     *
     * @return A list of all UserProfileField objects in their default configuration
     */
    protected List<UserProfileField> getAvailableProfileFields() {
        List<UserProfileField> all = new ArrayList<>();
        Class<UserProfileField> userProfileFieldClass = UserProfileField.class;

        for (Field field : userProfileFieldClass.getDeclaredFields()) {
            // Only static fields whose declared type is UserProfileField or a supertype are
            // collected. Their order follows getDeclaredFields, which the JVM does not guarantee.
            if (!Modifier.isStatic(field.getModifiers()) || !field.getType().isAssignableFrom(UserProfileField.class)) continue;
            try {
                all.add((UserProfileField) field.get(null));
            } catch (IllegalAccessException e) {
                // ignored
            }
        }

        return all;
    }

    public CallbackManager getCallbackManager() {
        return mCallbackManager;
    }

    /**
     * Get the intent for the main activity for this application.  This is the activity
     * that is your home screen once the user logs in.
     *
     * @param context A context object to use to build the intent
     * @return The intent that launches the user's main activity.
     */
    public static Intent getMainActivityIntent(Context context) {
        // The class name comes from the main_activity_class_fqn string resource. Any lookup
        // failure is logged and yields null.
        try {
            Class clazz = Class.forName(context.getString(R.string.main_activity_class_fqn));
            Intent intent = new Intent(context, clazz);
            // CLEAR_TOP reuses an existing instance of the main activity and finishes the
            // activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            return intent;
        } catch (Exception e) {
            Log.e(TAG, "Unable to load main class", e);
            return null;
        }
    }

    /**
     * This method is called each time we need to modify a browser URL before showing it in the
     * WebView.
     *
     * @param url The URL to modify
     *
     * @return A new URL you want to use instead.
     */
    public String modifyUrl(String url) {
        return url;
    }

    /**
     * Override this method to return a customized KioskActionHandler which will allow you
     * to hook into click events on mobile actions.
     *
     * @return The object to handle mobile action clicks
     */
    public KioskActionHandler getKioskActionHandler() {
        return new KioskActionHandler();
    }

    /**
     * Get the location details class for this app
     */
    public Class<?> getLocationDetailsClass() {
        return LocationDetails.class;
    }

    @Deprecated
    public Intent onLoggedIn(boolean isRegistration, Bundle extras) {
        return onLoggedIn(isRegistration, extras, null);
    }

    /**
     * This method is called immediately after the user logs in or registers.  It starts the
     * location services used by the UI library.
     * <p/>
     * It also returns the intent for the main activity for this app.  This is the activity
     * that is your home screen once the user logs in.
     *
     * @param isRegistration Whether this is the first time the user has ever logged in on this device
     * @param extras         The bundle that was passed along to the post-login screen from the log in intent
     * @return The intent that launches the user's main activity.
     */
    public Intent onLoggedIn(boolean isRegistration, Bundle extras, Context context) {
        // Location services are started on every login, not just on registration.
        startService(new Intent(this, GeoFence.class));
        startService(new Intent(this, LocationMonitor.class));
        // Messaging is re-enabled only for returning users who already had it enabled.
        if (DrarivioMessagingService.isEnabled(this) && !isRegistration) {
            DrarivioMessagingService.setEnabled(this, true);
        }

        Intent mainActivity = getMainActivityIntent(this);

        // The caller's bundle is modified here, not a copy.
        if (extras != null) {
            // Remove the activity title so it does not carry over to the main activity.
            extras.remove("EXTRA_ACTIVITY_TITLE");

            mainActivity.putExtras(extras);
        }

        return mainActivity;
    }


    /**
     * Log out the current user and return them to the splash screen
     */
    public void logout() {
        logout(null);
    }

    /**
     * Log out the current user and return them to the splash screen
     *
     * @param loggedOutUrl A URL to load after the user logs out
     */
    public void logout(String loggedOutUrl) {

        // The user is cleared before any web or service cleanup, so later steps run with no
        // signed-in user.
        Drarivio.clearUser();

        if (Drarivio.getSettings().hasKey("facebookAppId") && Drarivio.getSettings().hasKey("facebookClientToken")) {
            try {
                // Log out from Facebook
                LoginManager.getInstance().logOut();
            } catch (Exception e) {
                // ignored
            }
        }

        // This WebView is never shown; it exists only to reach the clear calls, which act on
        // shared WebView data. WebView instances must be created on the main thread.
        WebView webView = new WebView(this);
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        webView.clearSslPreferences();

        // From Lollipop on, cookies are cleared directly and flushed to disk. Older releases need
        // CookieSyncManager to persist the removal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
        } else {
            CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(this);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }

        WebStorage.getInstance().deleteAllData();
        WebViewDatabase webViewDatabase = WebViewDatabase.getInstance(this);
        webViewDatabase.clearFormData();
        webViewDatabase.clearHttpAuthUsernamePassword();
        webViewDatabase.clearUsernamePassword();

        // Delete the webview data directory and the contents of the cache directory
        File dir = new File(getApplicationInfo().dataDir, "app_webview");
        // The webview directory itself is removed, but for the cache directory only its contents
        // are deleted.
        if(dir.exists()){
            deleteDirectory(dir);
        }
        File cache = getCacheDir();
        if(cache.exists())
        {
            deleteContent(cache);
        }

        // Stop the geofence by default, but leave it running if it is set to run while logged out
        if(!Drarivio.getSettings().getBoolean("notificationsWhileLoggedOutEnabled", false)) {
            // Geofence data is cleared before its service is stopped.
            GeoFence.clearData(this);
            stopService(new Intent(this, GeoFence.class));

            stopService(new Intent(this, LocationMonitor.class));

            DeviceService.unregisterDevice(this);
        }

        Intent backToLoginScreen = new Intent(this,SplashScreen.class);
        backToLoginScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NEW_TASK is required because this starts from the Application context. Combined with
        // CLEAR_TASK, it discards the existing task so the user cannot navigate back into
        // logged-in screens.
        backToLoginScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        backToLoginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (loggedOutUrl != null && !loggedOutUrl.isEmpty()) {
            backToLoginScreen.putExtra("EXTRA_URL_TO_LOAD", loggedOutUrl);
        }

        startActivity(backToLoginScreen);
        // The process ends right after the splash screen is requested, so all in-memory state,
        // including loaded settings and SDK singletons, is discarded. Nothing after this line
        // runs.
        System.exit(0);
    }

    /**
     * Returns false when the path is missing or any child could not be removed. The directory
     * itself is deleted only if all of its contents were.
     */
    public static boolean deleteDirectory(File path) {
        if(path.exists()) {
            if(!deleteContent(path)) {
                return false;
            }

            return path.delete();
        } else {
            return false;
        }
    }

    private static boolean deleteContent(File path) {
        String[] content = path.list();
        // list() returns null for a non-directory or an I/O error; that counts as failure.
        if(content == null){
            return false;
        }
        boolean success = true;

        for(String contentPath: content) {
            File f = new File(path, contentPath);
            if(f.isDirectory()) {
                // The &= keeps deleting the remaining entries after a failure and reports the
                // failure at the end.
                success &= deleteDirectory(f);
            } else {
                success &= f.delete();
            }
        }

        return success;
    }
}
