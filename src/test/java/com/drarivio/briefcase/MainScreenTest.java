/*
 * Tests of the main screen, plus the helpers signIn, idle, main and navItem that the other test
 * classes reuse. signIn enables both location providers and loads the user, then returns the
 * intent the application builds to open the main screen; main builds MainActivity from that intent
 * and lets posted work run. The tests then click drawer items, read the latest dialog, open the
 * share menu's provider by reflection, pass push and kiosk extras, and drive the ad banner's
 * timing with the looper clock. Several assertions read the SDK's recorded metrics and device
 * calls.
 */
package com.drarivio.briefcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.DealDetails;
import com.drarivio.android.ui.activities.DrarivioFragmentActivity;
import com.drarivio.android.ui.activities.MainActivity;
import com.drarivio.android.ui.entities.OpenAction;
import com.drarivio.android.ui.fragments.AboutFragment;
import com.drarivio.android.ui.fragments.DealsFragment;
import com.drarivio.android.ui.fragments.WebViewFragment;
import com.drarivio.android.ui.views.AdView;
import com.drarivio.sdk.entities.Deal;
import com.drarivio.sdk.services.DeviceService;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.MetricsService;
import com.drarivio.sdk.services.UsersService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** Signs alice in and returns the intent the login screen then opens the main screen with. */
    static Intent signIn() {
        DrarivioApplication app = (DrarivioApplication) RuntimeEnvironment.getApplication();
        // Runs work already posted at application start before the user is set.
        idle();
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are on, so the main screen's location check raises no dialog;
        // locationServicesOffAskToTurnThemOn turns them off after taking the intent.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Drarivio.setUser("alice", "briefcase1", Drarivio.SocialType.NONE, false);
        // A null callback is passed and the idle that follows runs the load, so the user is in
        // place before onLoggedIn builds the intent.
        UsersService.getUser("alice", null);
        idle();
        return app.onLoggedIn(false, null, app);
    }

    /**
     * Runs only the tasks due now and never moves the clock, so delayed posts stay pending.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the drawer's slide run to its end, frame by frame. */
    private static void slide(DrawerLayout drawer) {
        // 60 frames of 16 ms, about 0.96 s of clock. computeScroll is called by hand each frame
        // because nothing draws the drawer, so its scroller would not advance otherwise.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    /**
     * setup() takes the activity through create, start and resume; the idle then runs what those
     * posted.
     */
    static MainActivity main(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(android.R.id.custom);
    }

    /**
     * Only direct children of the drawer's list are checked, with an exact, case-sensitive text
     * match; null when none matches.
     */
    static View navItem(MainActivity main, String name) {
        ViewGroup nav = main.findViewById(R.id.navigation_drawer);
        for (int i = 0; i < nav.getChildCount(); i++) {
            View item = nav.getChildAt(i);
            if (item instanceof TextView && ((TextView) item).getText().toString().equals(name)) return item;
        }
        return null;
    }

    /**
     * Reads from the latest dialog shown; an id missing from that dialog throws a
     * NullPointerException.
     */
    private static String lastDialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void drawerListsTheScreensShowsTheTappedOneAndOpensItselfUntilLearned() {
        MainActivity main = main(signIn());
        ViewGroup nav = main.findViewById(R.id.navigation_drawer);
        StringBuilder names = new StringBuilder();
        // Steps by 2 and reads only even-index children, which must be the item labels in this
        // order.
        for (int i = 0; i < nav.getChildCount(); i += 2) names.append(((TextView) nav.getChildAt(i)).getText()).append(',');
        assertEquals("Deals,Locations,News,About,Profile,Help,", names.toString());
        assertTrue(shown(main) instanceof DealsFragment);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        View drawerView = main.findViewById(R.id.drawer_view);
        // On the first start the drawer is open.
        assertTrue(drawer.isDrawerOpen(drawerView));

        navItem(main, "About").performClick();
        slide(drawer);
        assertTrue(shown(main) instanceof AboutFragment);
        assertFalse(drawer.isDrawerOpen(drawerView));

        // Opening the drawer again reports the "Menu" page.
        drawer.openDrawer(drawerView);
        slide(drawer);
        assertTrue(MetricsService.SENT.contains("ENTER_PAGE Menu"));
        // learned: the next start leaves it closed
        MainActivity again = main(signIn());
        assertFalse(((DrawerLayout) again.findViewById(R.id.drawer_layout)).isDrawerOpen(again.findViewById(R.id.drawer_view)));
    }

    @Test
    public void helpAndOtherUrlsShowTheirPage() {
        MainActivity main = main(signIn());
        navItem(main, "News").performClick();
        idle();
        WebView web = main.findViewById(R.id.webview);
        assertEquals("https://www.briefcase.example/news", shadowOf(web).getLastLoadedUrl());

        navItem(main, "Help").performClick();
        idle();
        // The view is looked up again because Help puts a new WebViewFragment in place, and its
        // WebView is a different view.
        assertTrue(shown(main) instanceof WebViewFragment);
        web = main.findViewById(R.id.webview);
        assertEquals("https://help.briefcase.example/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void shareOffersTheAppWithItsNameAndStoreUrl() throws Exception {
        MainActivity main = main(signIn());
        assertTrue(androidx.core.view.MenuItemCompat.getActionProvider(shadowOf(main).getOptionsMenu().findItem(android.view.Menu.FIRST))
                instanceof ShareActionProvider);
        // the provider keeps its intent in the (package-private) chooser model it lists the targets from
        java.lang.reflect.Method model = Class.forName("androidx.appcompat.widget.ActivityChooserModel").getMethod("get", Context.class, String.class);
        model.setAccessible(true);
        Object chooser = model.invoke(null, main, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
        java.lang.reflect.Method getIntent = chooser.getClass().getMethod("getIntent");
        getIntent.setAccessible(true);
        Intent share = (Intent) getIntent.invoke(chooser);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The expected strings must match exactly, doubled spaces included.
        assertEquals("I would like to recommend  Briefcase", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I would like to recommend  Briefcase. Download it here  https://apps.briefcase.example/android .",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void locationServicesOffAskToTurnThemOn() {
        // The intent is taken while both providers are on; only then are both turned off, before
        // the screen is built.
        Intent intent = signIn();
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        main(intent);
        assertEquals("Location Services Disabled", lastDialogText(R.id.alertTitle));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        // With only GPS on, the screen shows the other dialog, titled Location Mode Not Supported.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main(intent);
        assertEquals("Location Mode Not Supported", lastDialogText(R.id.alertTitle));
    }

    @Test
    public void pushShowsTheMessageOpensItsDealAndAKioskActionRunsOnce() {
        Intent intent = signIn()
                .putExtra("com.drarivio.intent.EXTRA_NOTIFICATION_TITLE", "Spring savings")
                .putExtra("com.drarivio.intent.EXTRA_NOTIFICATION_BODY", "10% off water heaters all month.")
                .putExtra("com.drarivio.private.intent.EXTRA_MESSAGE_ID", 7L)
                .putExtra("com.drarivio.intent.EXTRA_NOTIFICATION_DEAL_ID", 101L)
                .putExtra("EXTRA_KIOSK_ACTION", new OpenAction("Branches", "serviceName,getLocations;locationType,Store"));
        MainActivity main = main(intent);
        assertEquals("Spring savings", lastDialogText(R.id.alertTitle));
        assertEquals("10% off water heaters all month.", lastDialogText(android.R.id.message));
        // Message 7 is reported as opened once the screen shows it.
        assertTrue(DeviceService.CALLS.contains("receivedMessage 7 OPENED"));

        // the latest first: the deal once loaded, then the kiosk action's screen
        Intent deal = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DealDetails.class.getName(), deal.getComponent().getClassName());
        assertEquals(101, ((Deal) deal.getParcelableExtra(DealDetails.EXTRA_DEAL)).getId());
        Intent kiosk = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DrarivioFragmentActivity.class.getName(), kiosk.getComponent().getClassName());
        assertEquals("Store", kiosk.getStringExtra("EXTRA_LOCATION_TYPE"));
        // The kiosk action extra is removed from the main screen's intent after it runs, which is
        // how the test sees that it runs once.
        assertFalse(main.getIntent().hasExtra("EXTRA_KIOSK_ACTION"));
    }

    @Test
    public void adBannerShowsAnAdForThePageReplacesItAndATapRunsIt() {
        // The metric name in the intent is the page name used for the ENTER_PAGE and EXIT_PAGE
        // metrics and for picking the banner's ads.
        Intent intent = signIn().putExtra("EXTRA_ACTIVITY_METRIC_NAME", "Home");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        assertTrue(MetricsService.SENT.contains("ENTER_PAGE Home"));
        ViewGroup ad = controller.get().findViewById(R.id.bottom_adview);
        assertEquals(View.VISIBLE, ad.getVisibility());
        View first = ad.getChildAt(0);
        // the ads for "Home" in turn: 402 (a URL) then 403 (a number to call)
        first.performClick();
        idle();
        assertTrue(MetricsService.SENT.contains("AD_CLICK 403"));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, opened.getAction());
        assertEquals("tel:555-0100", opened.getDataString());

        // A minute on, the banner's first child is a different view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(ad.getChildAt(0) != first);
        // one cycle, not one from the resume and one from the attach: a period on, the next ad in turn
        ad.getChildAt(0).performClick();
        idle();
        String shown = MetricsService.SENT.get(MetricsService.SENT.size() - 1);
        // Advances exactly one period, read from AdView's sCycleTimeSeconds as a long. A different
        // last metric after the next click means the ad moved on once in that period.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds((long) ScanDevice.get(null, AdView.class, "sCycleTimeSeconds")));
        ad.getChildAt(0).performClick();
        idle();
        assertNotEquals(shown, MetricsService.SENT.get(MetricsService.SENT.size() - 1));

        // Pausing through destroy reports EXIT_PAGE for the same page name.
        controller.pause().stop().destroy();
        idle();
        assertTrue(MetricsService.SENT.contains("EXIT_PAGE Home"));
    }

    @Test
    public void noAdWhenTheIntentHidesThemOrBannersAreOff() {
        MainActivity main = main(signIn().putExtra("EXTRA_HIDE_ADS", true));
        assertEquals(View.GONE, main.findViewById(R.id.bottom_adview).getVisibility());

        // The finally block clears the property even when an assertion fails, so later tests use
        // the default backend.
        System.setProperty("drarivio.backend", "src/test/resources/no-banners.json");
        try {
            DrarivioApplication app = (DrarivioApplication) RuntimeEnvironment.getApplication();
            Drarivio.setApiKey("briefcase-demo-key", app);
            app.loadSettings();
            idle();
            ViewGroup ad = main(new Intent(app, MainActivity.class)).findViewById(R.id.bottom_adview);
            // Even after a minute on the clock, no ad view is ever added when the settings turn
            // banners off.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            assertEquals(0, ad.getChildCount());
        } finally {
            System.clearProperty("drarivio.backend");
        }
    }
}
