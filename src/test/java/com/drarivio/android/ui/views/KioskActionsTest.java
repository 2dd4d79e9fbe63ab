package com.drarivio.android.ui.views;

import static com.drarivio.briefcase.KioskHelper.assertOpens;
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
import com.drarivio.android.ui.activities.ScanToListActivity;
import com.drarivio.android.ui.activities.ScanToQuoteListActivity;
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
import com.drarivio.briefcase.KioskHelper;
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
        return KioskHelper.run(screen, name, openAction);
    }

    /** Runs the action and checks it opened that fragment. */
    private Intent fragment(Class<?> fragment, String openAction) {
        Intent intent = run("", openAction);
        assertOpens(DrarivioFragmentActivity.class, intent);
        assertEquals(fragment.getName(), intent.getStringExtra("EXTRA_FRAGMENT_CLASS_NAME"));
        return intent;
    }

    /** Runs the action and returns what the details screen got under its EXTRA_name. */
    private <T> T details(Class<?> screen, String name, String openAction) {
        Intent intent = run("Item", openAction);
        assertOpens(screen, intent);
        assertEquals("Item", intent.getStringExtra("EXTRA_ACTIVITY_TITLE"));
        return intent.getParcelableExtra(screen.getName() + ".EXTRA_" + name);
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
        assertEquals("Rewards", run("Rewards", "serviceName,getRewards;login_required,true").getStringExtra("EXTRA_ACTIVITY_TITLE"));
        fragment(RewardsFragment.class, "serviceName,getRewards;login_required,true");
    }

    @Test
    public void builtInServicesOpenTheirScreens() {
        assertEquals(Intent.ACTION_CHOOSER, run("", "serviceName,getSupport").getAction());
        fragment(ProfileFragment.class, "serviceName,getProfile");
        Intent help = run("", "serviceName,getHelp");
        assertOpens(WebViewActivity.class, help);
        assertEquals("https://help.briefcase.example/", help.getDataString());
        assertEquals("Store", fragment(LocationsFragment.class, "serviceName,getLocations;locationType,Store").getStringExtra("EXTRA_LOCATION_TYPE"));
        assertEquals("Training", fragment(EventsFragment.class, "serviceName,getEvents;eventType,Training").getStringExtra("EXTRA_EVENT_TYPE"));
        fragment(DealsFragment.class, "serviceName,getDeals;id,none");
        fragment(RewardsFragment.class, "serviceName,getRewards");
        fragment(AboutFragment.class, "serviceName,getAbout");
        Intent products = fragment(ProductsFragment.class, "serviceName,getProducts;filters,pdf;productTypes,Brochure");
        assertEquals("pdf", products.getStringExtra("EXTRA_FILTERS"));
        assertEquals("Brochure", products.getStringExtra("EXTRA_PRODUCT_TYPES"));
        assertOpens(FlashlightActivity.class, run("", "serviceName,getFlashlight"));
    }

    @Test
    public void withAnIdTheItemIsLoadedAndItsDetailsOpen() {
        assertEquals(1, this.<Location>details(LocationDetails.class, "LOCATION", "serviceName,getLocations;id,1").id);
        assertEquals(2, this.<Event>details(EventDetails.class, "EVENT", "serviceName,getEvents;id,2").id);
        assertEquals(101, this.<Deal>details(DealDetails.class, "DEAL", "serviceName,getDeals;id,101").id);
        assertEquals(201, this.<Deal>details(DealDetails.class, "DEAL", "serviceName,getRewards;id,201").id);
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
        fragment(InboxFragment.class, "action,inbox");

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
        Intent withScan = run("", "action,urlWithScan;scan_to_url,https://shop.example/add?c=${scannedText};default_url,https://shop.example/");
        assertOpens(WebViewWithScanActivity.class, withScan);
        assertEquals("https://shop.example/", withScan.getDataString());
        assertEquals("https://shop.example/add?c=${scannedText}", withScan.getStringExtra(WebViewWithScanActivity.EXTRA_SCAN_URL));

        signIn();
        useClientCode("ROC");
        Intent rocWithScan = run("", "action,rocPageWithScan;default_page,cart;default_url,https://shop.example/");
        assertEquals("https://roc.briefcase.example/app", rocWithScan.getDataString());
        assertEquals("https://roc.briefcase.example/app", rocWithScan.getStringExtra(WebViewWithScanActivity.EXTRA_SCAN_URL));
        assertTrue(rocWithScan.getStringExtra("EXTRA_CUSTOM_HEADERS").contains("\"page\":\"cart\""));
    }

    @Test
    public void scanToListOpensTheListOrTheQuoteWithItsFilesAndCustomValues() {
        Intent list = run("", "action,scanToList;email_to_address,orders@briefcase.example;base_file_url,https://f.example/base.csv;"
                + "products_file_url,https://f.example/p.csv;custom_fields,PO Number,Color;po_number_values,A|B;group_field,Color");
        assertOpens(ScanToListActivity.class, list);
        assertEquals("orders@briefcase.example", list.getStringExtra("EXTRA_EMAIL"));
        assertEquals("https://f.example/base.csv", list.getStringExtra("EXTRA_CONSIGNMENT_FILE_URL"));
        assertFalse(list.hasExtra("EXTRA_PRODUCT_FILE_URL"));
        assertEquals("PO Number,Color", list.getStringExtra("EXTRA_CUSTOM_FIELDS"));
        assertEquals("A|B", list.getStringExtra("EXTRA_CUSTOM_VALUES_PO Number"));
        assertFalse(list.hasExtra("EXTRA_CUSTOM_VALUES_Color"));

        Intent quote = run("", "action,scanToList;quote,true;products_file_url,https://f.example/p.csv");
        assertOpens(ScanToQuoteListActivity.class, quote);
        assertEquals("https://f.example/p.csv", quote.getStringExtra("EXTRA_PRODUCT_FILE_URL"));
    }
}
