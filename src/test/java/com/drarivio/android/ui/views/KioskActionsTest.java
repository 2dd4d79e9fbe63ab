package com.drarivio.android.ui.views;

import static com.drarivio.briefcase.KioskHelper.signIn;
import static com.drarivio.briefcase.KioskHelper.useClientCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.drarivio.android.ui.activities.DealDetails;
import com.drarivio.android.ui.activities.DrarivioFragmentActivity;
import com.drarivio.android.ui.activities.EventDetails;
import com.drarivio.android.ui.activities.FlashlightActivity;
import com.drarivio.android.ui.activities.KioskActivity;
import com.drarivio.android.ui.activities.LocationDetails;
import com.drarivio.android.ui.activities.LoginActivity;
import com.drarivio.android.ui.activities.QrUrlScanActivity;
import com.drarivio.android.ui.activities.ScanToCheckInActivity;
import com.drarivio.android.ui.activities.ScanToListActivity;
import com.drarivio.android.ui.activities.ScanToQuoteListActivity;
import com.drarivio.android.ui.activities.ScanToUrlActivity;
import com.drarivio.android.ui.activities.WebViewActivity;
import com.drarivio.android.ui.activities.WebViewWithScanActivity;
import com.drarivio.android.ui.entities.OpenAction;
import com.drarivio.android.ui.fragments.AboutFragment;
import com.drarivio.android.ui.fragments.DealsFragment;
import com.drarivio.android.ui.fragments.EventsFragment;
import com.drarivio.android.ui.fragments.InboxFragment;
import com.drarivio.android.ui.fragments.LocationsFragment;
import com.drarivio.android.ui.fragments.ProductsFragment;
import com.drarivio.android.ui.fragments.ProfileFragment;
import com.drarivio.android.ui.fragments.RewardsFragment;
import com.drarivio.sdk.entities.Deal;
import com.drarivio.sdk.entities.Event;
import com.drarivio.sdk.entities.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each branch of KioskActionHandler.parseAction, run through the app's handler. */
@RunWith(RobolectricTestRunner.class)
public class KioskActionsTest {

    private Activity screen;

    @Before
    public void openAScreen() {
        screen = Robolectric.buildActivity(DrarivioFragmentActivity.class).setup().get();
    }

    private Intent run(String name, String openAction) {
        return com.drarivio.briefcase.KioskHelper.run(screen, name, openAction);
    }

    private static void assertOpens(Class<?> activity, Intent intent) {
        assertEquals(activity.getName(), intent.getComponent().getClassName());
    }

    private static void assertFragment(Class<?> fragment, Intent intent) {
        assertOpens(DrarivioFragmentActivity.class, intent);
        assertEquals(fragment.getName(), intent.getStringExtra("EXTRA_FRAGMENT_CLASS_NAME"));
    }

    @Test
    public void anAnonymousUserLogsInFirstWhenTheActionSaysSo() {
        Intent login = run("Rewards", "serviceName,getRewards;login_required,true");
        assertOpens(LoginActivity.class, login);
        assertEquals("Rewards", login.getStringExtra("EXTRA_ACTIVITY_TITLE"));
        assertTrue(login.getBooleanExtra("EXTRA_DELETE_ANONYMOUS_USER", false));
        assertEquals("getRewards", ((OpenAction) login.getParcelableExtra(KioskActionHandler.EXTRA_KIOSK_ACTION)).getServiceName());
        assertEquals("Login Required", run("", "serviceName,getRewards;login_required,true").getStringExtra("EXTRA_ACTIVITY_TITLE"));

        signIn();
        Intent rewards = run("Rewards", "serviceName,getRewards;login_required,true");
        assertFragment(RewardsFragment.class, rewards);
        assertEquals("Rewards", rewards.getStringExtra("EXTRA_ACTIVITY_TITLE"));
    }

    @Test
    public void builtInServicesOpenTheirScreens() {
        assertEquals(Intent.ACTION_CHOOSER, run("", "serviceName,getSupport").getAction());
        assertFragment(ProfileFragment.class, run("", "serviceName,getProfile"));
        Intent help = run("", "serviceName,getHelp");
        assertOpens(WebViewActivity.class, help);
        assertEquals("https://help.briefcase.example/", help.getDataString());
        Intent locations = run("", "serviceName,getLocations;locationType,Store");
        assertFragment(LocationsFragment.class, locations);
        assertEquals("Store", locations.getStringExtra("EXTRA_LOCATION_TYPE"));
        Intent events = run("", "serviceName,getEvents;eventType,Training");
        assertFragment(EventsFragment.class, events);
        assertEquals("Training", events.getStringExtra("EXTRA_EVENT_TYPE"));
        assertFragment(DealsFragment.class, run("", "serviceName,getDeals;id,none"));
        assertFragment(RewardsFragment.class, run("", "serviceName,getRewards"));
        assertFragment(AboutFragment.class, run("", "serviceName,getAbout"));
        Intent products = run("", "serviceName,getProducts;filters,pdf;productTypes,Brochure");
        assertFragment(ProductsFragment.class, products);
        assertEquals("pdf", products.getStringExtra("EXTRA_FILTERS"));
        assertEquals("Brochure", products.getStringExtra("EXTRA_PRODUCT_TYPES"));
        assertOpens(FlashlightActivity.class, run("", "serviceName,getFlashlight"));
    }

    @Test
    public void withAnIdTheItemIsLoadedAndItsDetailsOpen() {
        Intent location = run("Downtown", "serviceName,getLocations;id,1");
        assertOpens(LocationDetails.class, location);
        assertEquals("Downtown", location.getStringExtra("EXTRA_ACTIVITY_TITLE"));
        assertEquals(1, ((Location) location.getParcelableExtra("com.drarivio.android.ui.activities.LocationDetails.EXTRA_LOCATION")).id);
        Intent event = run("", "serviceName,getEvents;id,2");
        assertOpens(EventDetails.class, event);
        assertEquals(2, ((Event) event.getParcelableExtra("com.drarivio.android.ui.activities.EventDetails.EXTRA_EVENT")).id);
        assertEquals(101, ((Deal) run("", "serviceName,getDeals;id,101").getParcelableExtra("com.drarivio.android.ui.activities.DealDetails.EXTRA_DEAL")).id);
        Intent reward = run("", "serviceName,getRewards;id,201");
        assertOpens(DealDetails.class, reward);
        assertEquals(201, ((Deal) reward.getParcelableExtra("com.drarivio.android.ui.activities.DealDetails.EXTRA_DEAL")).id);
        // an unknown item opens nothing
        assertNull(run("", "serviceName,getDeals;id,999"));
    }

    @Test
    public void urlActionsOpenInTheAppOutsideItOrWithTheSession() {
        Intent inApp = run("Catalog", "action,URL;custom_url,https://www.briefcase.example/catalog");
        assertOpens(WebViewActivity.class, inApp);
        assertEquals("https://www.briefcase.example/catalog", inApp.getDataString());
        assertEquals("Catalog", inApp.getStringExtra("EXTRA_ACTIVITY_TITLE"));
        Intent outside = run("", "action,URL;external,true;custom_url,https://www.briefcase.example/");
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertNull(outside.getComponent());
        assertEquals("file:///android_asset/guide.html", run("", "action,localFile;path,guide.html").getDataString());
        Intent plain = run("Site", "url,https://www.briefcase.example/;url_title,Our site");
        assertEquals("https://www.briefcase.example/", plain.getDataString());
        assertEquals("Our site", plain.getStringExtra("EXTRA_ACTIVITY_TITLE"));
        assertEquals(Intent.ACTION_DIAL, run("", "url,tel:555-0100").getAction());
        assertNull(run("Nothing", "action,unknown"));

        signIn();
        Intent unilog = run("", "action,URL;unilog,true;custom_url,https://www.briefcase.example/");
        assertEquals("WEBVIEW", unilog.getStringExtra("EXTRA_CUSTOM_USER_AGENT"));
        assertEquals("JSESSIONID=sess-alice", unilog.getStringExtra("EXTRA_CUSTOM_COOKIE"));
        useClientCode("ROC");
        Intent roc = run("", "action,rocPage;page,orders;url_title,Orders");
        assertOpens(WebViewActivity.class, roc);
        assertEquals("https://roc.briefcase.example/app", roc.getDataString());
        assertEquals("Orders", roc.getStringExtra("EXTRA_ACTIVITY_TITLE"));
        assertEquals("", roc.getStringExtra("EXTRA_POST_DATA"));
        assertEquals("roc-user:roc-pass", roc.getStringExtra("EXTRA_HTTPS_BASIC_AUTH"));
        String headers = roc.getStringExtra("EXTRA_CUSTOM_HEADERS");
        assertTrue(headers, headers.contains("\"page\":\"orders\"") && headers.contains("\"app-auth-token\":\"sess-alice\"")
                && headers.contains("\"Authorization\":\"Basic cm9jLXVzZXI6cm9jLXBhc3M\\u003d\""));
    }

    @Test
    public void parentTileInboxAndLaunchApp() {
        Intent more = run("", "action,parentTile;parentName,More;parentId,17");
        assertOpens(KioskActivity.class, more);
        assertEquals(17, more.getLongExtra(KioskActivity.EXTRA_MEDIA_ID, 0));
        assertEquals("More", more.getStringExtra("EXTRA_ACTIVITY_METRIC_NAME"));
        assertFalse(run("", "action,parentTile;parentId,x").hasExtra(KioskActivity.EXTRA_MEDIA_ID));
        assertFragment(InboxFragment.class, run("", "action,inbox"));

        String launchApp = "action,launchApp;launch_android,partsapp://home;android_store_url,https://apps.example/parts";
        assertEquals("https://apps.example/parts", run("", launchApp).getDataString());
        ResolveInfo partsApp = new ResolveInfo();
        partsApp.activityInfo = new ActivityInfo();
        partsApp.activityInfo.packageName = "com.example.parts";
        partsApp.activityInfo.name = "com.example.parts.Home";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("partsapp://home")), partsApp);
        assertEquals("partsapp://home", run("", launchApp).getDataString());
    }

    @Test
    public void scanActionsOpenTheirScanners() {
        Intent qr = run("", "action,qrscanurl;auto_scan_disabled,true;scan_height,50");
        assertOpens(QrUrlScanActivity.class, qr);
        assertTrue(qr.getBooleanExtra("EXTRA_AUTO_SCAN_DISABLED", false));
        assertEquals(50, qr.getIntExtra("EXTRA_SCAN_HEIGHT_PERCENT", 0));
        Intent toUrl = run("Look up", "action,scanToUrl;scan_to_url,https://parts.example/?c=${scannedText}");
        assertOpens(ScanToUrlActivity.class, toUrl);
        assertEquals("https://parts.example/?c=${scannedText}", toUrl.getStringExtra("EXTRA_URL"));
        assertEquals(100, toUrl.getIntExtra("EXTRA_SCAN_HEIGHT_PERCENT", 0));
        Intent withScan = run("", "action,urlWithScan;scan_to_url,https://shop.example/add?c=${scannedText};default_url,https://shop.example/");
        assertOpens(WebViewWithScanActivity.class, withScan);
        assertEquals("https://shop.example/", withScan.getDataString());
        assertEquals("https://shop.example/add?c=${scannedText}", withScan.getStringExtra(WebViewWithScanActivity.EXTRA_SCAN_URL));
        assertOpens(ScanToCheckInActivity.class, run("", "action,scanToCheckIn"));

        signIn();
        useClientCode("ROC");
        Intent rocScan = run("", "action,rocScanToPage;scan_to_page,lookup");
        assertOpens(ScanToUrlActivity.class, rocScan);
        assertEquals("https://roc.briefcase.example/app", rocScan.getStringExtra("EXTRA_URL"));
        assertTrue(rocScan.getStringExtra("EXTRA_CUSTOM_HEADERS").contains("\"page\":\"lookup\""));
        Intent rocWithScan = run("", "action,rocPageWithScan;default_page,cart;default_url,https://shop.example/");
        assertOpens(WebViewWithScanActivity.class, rocWithScan);
        assertEquals("https://roc.briefcase.example/app", rocWithScan.getDataString());
        assertEquals("https://roc.briefcase.example/app", rocWithScan.getStringExtra(WebViewWithScanActivity.EXTRA_SCAN_URL));
        assertTrue(rocWithScan.getStringExtra("EXTRA_CUSTOM_HEADERS").contains("\"page\":\"cart\""));
    }

    @Test
    public void scanToListOpensTheListOrTheQuoteWithItsFilesAndCustomValues() {
        Intent list = run("Order", "action,scanToList;email_to_address,orders@briefcase.example;base_file_url,https://f.example/base.csv;"
                + "products_file_url,https://f.example/p.csv;custom_fields,PO Number,Color;po_number_values,A|B;group_field,Color");
        assertOpens(ScanToListActivity.class, list);
        assertEquals("orders@briefcase.example", list.getStringExtra("EXTRA_EMAIL"));
        assertEquals("https://f.example/base.csv", list.getStringExtra("EXTRA_CONSIGNMENT_FILE_URL"));
        assertFalse(list.hasExtra("EXTRA_PRODUCT_FILE_URL"));
        assertEquals("PO Number,Color", list.getStringExtra("EXTRA_CUSTOM_FIELDS"));
        assertEquals("Color", list.getStringExtra("EXTRA_GROUP_FIELD"));
        assertEquals("A|B", list.getStringExtra("EXTRA_CUSTOM_VALUES_PO Number"));
        assertFalse(list.hasExtra("EXTRA_CUSTOM_VALUES_Color"));

        Intent quote = run("", "action,scanToList;quote,true;products_file_url,https://f.example/p.csv");
        assertOpens(ScanToQuoteListActivity.class, quote);
        assertEquals("https://f.example/p.csv", quote.getStringExtra("EXTRA_PRODUCT_FILE_URL"));
    }
}
