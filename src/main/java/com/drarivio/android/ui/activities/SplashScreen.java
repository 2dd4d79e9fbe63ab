/*
 * Runs the startup screen: it waits for app settings, checks the minimum app version, shows a
 * sponsor image for a set time, then picks a login route. Settings success leads through
 * loadSettings to showSponsor, which arms a Handler timer that calls run(); a tap on a skippable
 * sponsor image calls run() early. run() then logs in by one of several routes, and every
 * successful route ends in loggedIn. loggedIn starts a chain of permission requests, and
 * onRequestPermissionsResult finishes it by opening the page the application returns. A skippable
 * launch with a stored username skips settings and the timer and goes straight to tryLogin.
 */
package com.drarivio.android.ui.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.android.ui.utils.Version;
import com.drarivio.sdk.entities.Ad;
import com.drarivio.sdk.entities.Status;
import com.drarivio.sdk.entities.User;
import com.drarivio.sdk.entities.UserBuilder;
import com.drarivio.sdk.services.AdsService;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.StatusCodeException;
import com.drarivio.sdk.services.UsersService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.net.UnknownHostException;

/**
 * Implements Runnable so the same object can be posted to mHandler as the timeout task and removed
 * again with removeCallbacks(this).
 */
public class SplashScreen extends DrarivioBaseActivity implements Runnable {
    private ImageView mSplashImage;
    private ImageView mSponsorImage;
    /**
     * Created in onCreate before any scheduling, since onResume, showSponsor, run and onStop all
     * use it.
     */
    private Handler mHandler;

    public static final String EXTRA_URL_TO_LOAD = "EXTRA_URL_TO_LOAD";
    public static final String EXTRA_SKIPPABLE = "EXTRA_SKIPPABLE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setPageName("Splash");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        mSplashImage = (ImageView) findViewById(android.R.id.icon);
        mSponsorImage = (ImageView) findViewById(R.id.sponsor_image);

        mHandler = new Handler();

        // The URL is opened in a separate viewer before the splash logic goes on; this activity
        // keeps running behind it.
        if(getIntent().hasExtra(EXTRA_URL_TO_LOAD)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getIntent().getStringExtra(EXTRA_URL_TO_LOAD)));
            startActivity(intent);
        }

        // Settings are loaded unless the launch is marked skippable and a username is already
        // stored; only that case goes straight to tryLogin.
        if(!getIntent().getBooleanExtra(EXTRA_SKIPPABLE, false) || Drarivio.getUsername() == null)
            loadSettings();
        else
            tryLogin();
    }

    private void loadSettings() {
        ((DrarivioApplication)getApplication()).setSettingsListener(new Callback<Void>() {
            @Override
            public void onSuccess(Void v) {
                ((DrarivioApplication)getApplication()).setSettingsListener(null);

                // Stops here when the version dialog is shown, so no sponsor ad is fetched and no
                // timer is armed behind it.
                if(belowMinimumVersion())
                    return;

                AdsService.getAd("Splash", AdsService.Type.AD_SPONSOR, new Callback<Ad>() {
                    @Override
                    public void onSuccess(Ad ad) {
                        showSponsor(ad.getImage().getUrl());
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // When the ad fails, the sponsor URL comes from settings, and it may be
                        // null when that key is missing.
                        showSponsor(Drarivio.getSettings().getString("startupSponsorImageUrl", null));
                    }
                });
            }

            @Override
            public void onFailure(Throwable t) {
                ((DrarivioApplication)getApplication()).setSettingsListener(null);
                // No network is handled like success, so startup continues with whatever settings
                // Drarivio.getSettings() already returns.
                if(t instanceof UnknownHostException) {
                    onSuccess(null);
                    return;
                }

                // A true result means the common-failure checker has already handled the error, so
                // no dialog is shown here.
                if(CallbackFailureChecker.checkCommonFailures(SplashScreen.this, t))
                    return;

                try {
                    // Any exception thrown while building or showing this dialog is caught and
                    // dropped, so the process keeps running.
                    new AlertDialog.Builder(SplashScreen.this)
                            .setTitle(R.string.error_no_internet_title)
                            .setMessage("We are having a problem connecting to the server.  Please try again later.\n" + t.toString())
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    System.exit(0);
                                }
                            })
                            .show();
                } catch (Exception ignored) {}
            }
        });
    }

    private boolean belowMinimumVersion() {
        // With no "minimalVersionRequired" setting, "0.0.0" is used as the minimum.
        Version minVersion = new Version(Drarivio.getSettings().getString("minimalVersionRequired", "0.0.0"));
        if(!Version.current(this).isCompatibleWith(minVersion)) {
            // The dialog cannot be cancelled, so the user can only press the button, which opens
            // the store URL and ends the process.
            new AlertDialog.Builder(SplashScreen.this)
                    .setTitle(R.string.min_version_check_failure_title)
                    .setMessage(R.string.min_version_check_failure_text)
                    .setCancelable(false)
                    .setPositiveButton(R.string.min_version_check_failure_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(Drarivio.getSettings().getString("appStoreUrl", "http://www.vendor.example")));
                            startActivity(intent);
                            System.exit(0);
                        }
                    })
                    .show();
            return true;
        }
        return false;
    }

    /**
     * Without a URL the image stays unset, but the skip listener and the timer are still set, so
     * startup moves on after the wait.
     */
    private void showSponsor(String url) {
        // A fixed file name means each loaded sponsor image replaces the previous one.
        final File cacheFile = new File(getCacheDir(), "SponsorImage");
        if(url != null && mSponsorImage != null) {
            ImageLoader.getInstance().displayImage(url, mSponsorImage, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The loaded bitmap is saved as PNG at quality 100; if writing fails, the
                    // partial file is deleted so no broken image is kept.
                    try (FileOutputStream out = new FileOutputStream(cacheFile)) {
                        loadedImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                    } catch(Exception e) {
                        cacheFile.delete();
                        Log.d("SplashScreen", "Unable to save SponsorImage to cache.", e);
                    }
                    // The splash image is hidden only once the sponsor image has loaded, so a
                    // failed load leaves the splash showing.
                    mSplashImage.setVisibility(View.GONE);
                }
            });
        } else {
            // With no sponsor URL, any previously cached sponsor image is removed.
            cacheFile.delete();
        }

        if(Drarivio.getSettings().getBoolean("startupSponsorImageSkippable", false)) {
            mSponsorImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    run();
                }
            });
        }

        scheduleTimeoutHandler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before settings load, showSponsor does the scheduling. onStop cancels the timer, and
        // this starts a full new wait when the screen returns. A skipped splash (see onCreate)
        // logs in at once and waits for no timer.
        if(((DrarivioApplication)getApplication()).hasLoadedSettings()
                && (!getIntent().getBooleanExtra(EXTRA_SKIPPABLE, false) || Drarivio.getUsername() == null))
            scheduleTimeoutHandler();
    }

    private void scheduleTimeoutHandler() {
        // Seconds from settings become milliseconds: the default 4 gives 4000 ms, and a setting of
        // 6 gives 6000 ms.
        int waitTime = Drarivio.getSettings().getInt("startupSponsorImageSeconds", 4) * 1000;
        mHandler.postDelayed(this, waitTime);
    }

    @Override
    public void run() {
        // Removing the pending task first means a tap on the sponsor image and the timer cannot
        // both start the login.
        mHandler.removeCallbacks(this);
        if(isFinishing()) { // Sanity check
            finish();
            return;
        }
        // Branches are checked in order: no login at all, auto-skip login, Facebook when both
        // Facebook keys and a current token exist, a stored user, and otherwise the login page.
        if(getResources().getBoolean(R.bool.drarivio_no_login_available)) {
            loggedIn();
        } else if(getResources().getBoolean(R.bool.drarivio_login_auto_skip)) {
            //Normal login, but skip the login screen if no username/password entered
            if(Drarivio.getUsername() != null)
                tryLogin();
            else
                skipLogin();
        } else if(Drarivio.getSettings().hasKey("facebookAppId") && Drarivio.getSettings().hasKey("facebookClientToken") && AccessToken.getCurrentAccessToken() != null) {
            // The current token's user id is used as the graph path, so the request reads the
            // user's own profile.
            GraphRequest meRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), AccessToken.getCurrentAccessToken().getUserId(), null, HttpMethod.GET, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    // A failed request has no JSON: the user logs in on the login page.
                    if(response.getJSONObject() == null) {
                        showLoginPage();
                        return;
                    }
                    String name = response.getJSONObject().optString("name");
                    // Builds the username from the Facebook id and name with an empty password;
                    // for id 123 and name Ann Lee it becomes "FACEBOOK.123.Ann Lee".
                    Drarivio.setUser("FACEBOOK." + AccessToken.getCurrentAccessToken().getUserId() + "." + name, "", Drarivio.SocialType.FACEBOOK, false);
                    tryLogin();
                }
            });
            meRequest.executeAsync();
        } else if(Drarivio.getUsername() != null && Drarivio.getUser() != null) {
            tryLogin();
        } else {
            showLoginPage();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the timer while the screen is hidden; onResume arms a fresh one.
        mHandler.removeCallbacks(this);
    }

    /**
     * Registers an anonymous user under an id from UsersService and then logs in as that user.
     */
    private void skipLogin() {
        final ProgressDialog progressDialog;
        try {
            progressDialog = ProgressDialog.show(this, "Please wait...", "Logging in...", true);
        } catch (Exception e) {finish(); return;}
        final String uniqueId = UsersService.getAnonymousUserId(this);
        User user = new UserBuilder(uniqueId,"").build();

        UsersService.registerUser(user, new Callback<Void>() {
            @Override
            public void onSuccess(Void instance) {
                // Both callbacks return early once the activity is finishing, so they never
                // dismiss dialogs or start a login on a closing screen.
                if(isFinishing())
                    return;

                progressDialog.dismiss();
                Drarivio.setUser(uniqueId, "", Drarivio.SocialType.NONE, true);
                tryLogin();
            }

            @Override
            public void onFailure(Throwable t) {
                if(isFinishing())
                    return;

                progressDialog.dismiss();
                // A user that already exists under the anonymous id counts as success: the same id
                // is stored and the login goes ahead.
                if((t instanceof StatusCodeException) && (((StatusCodeException)t).getStatus() != null) && (((StatusCodeException)t).getStatus().getStatusType() == Status.StatusType.USER_ALREADY_EXISTS)) {
                    Drarivio.setUser(uniqueId, "", Drarivio.SocialType.NONE, true);
                    tryLogin();
                } else {
                    if (CallbackFailureChecker.checkCommonFailures(SplashScreen.this, t))
                        return;

                    new AlertDialog.Builder(SplashScreen.this)
                            .setTitle(R.string.log_in_failure_title)
                            .setMessage(t.getMessage())
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }
        });
    }

    /**
     * Checks the stored username with the server and continues to loggedIn when the user is found.
     */
    private void tryLogin() {
        UsersService.getUser(Drarivio.getUsername(), new Callback<User>() {
            @Override
            public void onSuccess(User user) {
                loggedIn();
            }

            @Override
            public void onFailure(Throwable t) {
                // With no network, the stored user is accepted without checking, so the app can
                // start offline.
                if(t instanceof UnknownHostException) {
                    loggedIn();
                    return;
                }

                // Any other failure either registers an anonymous user or opens the login page,
                // depending on the auto-skip resource.
                if(getResources().getBoolean(R.bool.drarivio_login_auto_skip))
                    skipLogin();
                else
                    showLoginPage();
            }
        });
    }

    private void loggedIn() {
        LoginActivity.requestNotificationPermission(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission requests run one after another: notification first, then Bluetooth scan, and
        // only the second result leaves this screen.
        if(requestCode == LoginActivity.REQUEST_NOTIFICATION_PERMISSIONS) {
            //Notification permission request finished, ask for bluetooth scan next
            LoginActivity.requestBluetoothScanPermission(this);
        } else if(requestCode == LoginActivity.REQUEST_BLUETOOTH_SCAN_PERMISSIONS) {
            //Bluetooth scan permission request finished
            startActivity(((DrarivioApplication)getApplication()).onLoggedIn(false, getIntent().getExtras(), this));
            // The next activity comes from the application's onLoggedIn, which gets this launch's
            // extras, and the splash is then finished.
            finish();
        }
    }

    private void showLoginPage() {
        Intent intent = LoginActivity.buildIntent(this);
        // Copies the launch extras so the login page gets the same ones, such as EXTRA_URL_TO_LOAD
        // and EXTRA_SKIPPABLE.
        if(getIntent().getExtras() != null)
            intent.putExtras(getIntent().getExtras());
        // Uses a custom animation that fades this screen out, and the activity finishes once the
        // transition completes.
        ActivityCompat.startActivity(this, intent, ActivityOptionsCompat.makeCustomAnimation(this, 0, R.anim.fadeout).toBundle());
        ActivityCompat.finishAfterTransition(this);
    }
}
