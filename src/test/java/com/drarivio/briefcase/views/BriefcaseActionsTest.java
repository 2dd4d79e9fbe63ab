/*
 * Robolectric tests of the actions only this app handles. Each test hands an action string of
 * semicolon-separated key,value pairs to KioskHelper.run from a plain host screen, then checks the
 * Intent it started. Most go further: they open the target screen and drive its WebView callbacks
 * or a scan, then read the next started Intent with next(). ${scannedText} in a URL marks where a
 * scanned code is put. The host screen is rebuilt before every test, so no test depends on
 * another's state.
 */
package com.drarivio.briefcase.views;

import static com.drarivio.briefcase.KioskHelper.assertOpens;
import static com.drarivio.briefcase.KioskHelper.idle;
import static com.drarivio.briefcase.KioskHelper.next;
import static com.drarivio.briefcase.KioskHelper.open;
import static com.drarivio.briefcase.KioskHelper.scan;
import static com.drarivio.briefcase.KioskHelper.signIn;
import static com.drarivio.briefcase.KioskHelper.useClientCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.DrarivioFragmentActivity;
import com.drarivio.android.ui.activities.WebViewActivity;
import com.drarivio.android.ui.location.GeoFence;
import com.drarivio.briefcase.KioskHelper;
import com.drarivio.briefcase.activities.ShoppingCartWebViewActivity;
import com.drarivio.briefcase.activities.SpiBarcodeScannerActivity;
import com.drarivio.briefcase.activities.sso.ASDealerNetActivity;
import com.drarivio.briefcase.activities.sso.ComfortsiteActivity;
import com.drarivio.briefcase.activities.sso.OcProActivity;
import com.drarivio.briefcase.activities.sso.SpiSsoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The actions only this app has (KioskActionHandlerBriefcase) and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class BriefcaseActionsTest {

    /**
     * Host activity that actions are run from; setup() takes it through create, start and resume
     * before any test uses it.
     */
    private Activity screen;

    @Before
    public void openAScreen() {
        screen = Robolectric.buildActivity(DrarivioFragmentActivity.class).setup().get();
    }

    /**
     * The name is the tile title; the tests check that it comes back as EXTRA_ACTIVITY_TITLE on
     * the started Intent. A null return is expected when no screen starts at once, as in the Zoho
     * test.
     */
    private Intent run(String name, String openAction) {
        return KioskHelper.run(screen, name, openAction);
    }

    /**
     * The cast picks the WebView overload of shadowOf, which gives the ShadowWebView; the screen
     * must have a view with id webview of that type.
     */
    private static ShadowWebView web(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    @Test
    public void theSpiSignOnLoadsTheSuccessPageOnceTheLoginPageHasLoaded() {
        // The login URL loads first, and the success URL loads only once the login page has
        // finished. Loading about:blank by hand before finishing the success page shows that this
        // second finish starts no further load: the last URL stays about:blank.
        Intent spi = run("", "action,SPI;login_url,https://spi.example/login;success_url,https://spi.example/orders");
        assertOpens(SpiSsoActivity.class, spi);
        SpiSsoActivity sso = open(SpiSsoActivity.class, spi);
        WebView view = sso.findViewById(R.id.webview);
        assertEquals("https://spi.example/login", web(sso).getLastLoadedUrl());
        web(sso).getWebViewClient().onPageFinished(view, "https://spi.example/login");
        assertEquals("https://spi.example/orders", web(sso).getLastLoadedUrl());
        view.loadUrl("about:blank");
        web(sso).getWebViewClient().onPageFinished(view, "https://spi.example/orders");
        assertEquals("about:blank", web(sso).getLastLoadedUrl());

        // Each pair is an action name and the activity class it must start. These three actions
        // get only a login_url, which must reach the Intent unchanged as the LoginUrl extra.
        String[][] others = {{"comfortsite", ComfortsiteActivity.class.getName()}, {"asdealer", ASDealerNetActivity.class.getName()},
                {"ocpro", OcProActivity.class.getName()}};
        for (String[] other : others) {
            Intent intent = run("", "action," + other[0] + ";login_url,https://" + other[0] + ".example/sso");
            assertEquals(other[1], intent.getComponent().getClassName());
            assertEquals("https://" + other[0] + ".example/sso", intent.getStringExtra("LoginUrl"));
        }
    }

    @Test
    public void theZohoReportOpensWithTheUserAndTheLocationsGeoFenceGives() {
        // With a signed-in user and client code ROC, the Zoho action starts no screen at once. It
        // shows a dialog while the location lookup runs.
        signIn();
        useClientCode("ROC");
        assertNull(run("Report", "action,zohoReport;zoho_url,https://reports.example/view"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The action started the GeoFence service instead. Robolectric only records started
        // services, so the test builds and starts the service itself, with flags 0 and start id 1.
        // idle() then runs the work this posts to the main looper.
        Intent geoFence = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertOpens(GeoFence.class, geoFence);
        Robolectric.buildService(GeoFence.class, geoFence).create().startCommand(0, 1);
        idle();

        Intent report = next();
        assertOpens(WebViewActivity.class, report);
        assertEquals("Report", report.getStringExtra("EXTRA_ACTIVITY_TITLE"));
        // The report URL's query carries the client code set above, the user name and both
        // locations the lookup produced. The waiting dialog must be closed by the time the report
        // starts.
        Uri url = report.getData();
        assertEquals("ROC", url.getQueryParameter("Client_Code"));
        assertEquals("alice", url.getQueryParameter("User_Name"));
        assertEquals("Downtown branch", url.getQueryParameter("Location"));
        assertEquals("Airport counter", url.getQueryParameter("BeaconLocation"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void spiScanSignsOnWithTheScannedCode() {
        // Both URLs hold ${scannedText}. Scanning "C-77" puts it into each, giving login ?c=C-77
        // and success /o/C-77, and the scanner finishes once it hands off to the sign-on screen.
        Intent intent = run("", "action,SPIScan;login_url,https://spi.example/login?c=${scannedText};success_url,https://spi.example/o/${scannedText}");
        SpiBarcodeScannerActivity scanner = open(SpiBarcodeScannerActivity.class, intent);
        scan(scanner, "C-77");
        Intent sso = next();
        assertOpens(SpiSsoActivity.class, sso);
        assertEquals("https://spi.example/login?c=C-77", sso.getStringExtra("LoginUrl"));
        assertEquals("https://spi.example/o/C-77", sso.getStringExtra("SuccessUrl"));
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void theShoppingCartOpensItsPageAndScanToOrderScansFirst() {
        // The shopping cart action passes its title through and opens a page that loads
        // shopping_cart_url. next() being null shows that opening the page starts nothing else.
        Intent cart = run("Cart", "action,shoppingCart;shopping_cart_url,https://shop.example/cart;add_to_cart_url,https://shop.example/add?sku=${scannedText}");
        assertOpens(ShoppingCartWebViewActivity.class, cart);
        assertEquals("Cart", cart.getStringExtra("EXTRA_ACTIVITY_TITLE"));
        ShoppingCartWebViewActivity page = open(ShoppingCartWebViewActivity.class, cart);
        assertEquals("https://shop.example/cart", web(page).getLastLoadedUrl());
        assertNull(next());

        // scanToOrder sets EXTRA_SCAN_FIRST, so the page scans before it loads. Scanning "SKU-9"
        // loads add_to_cart_url with the code filled in: add?sku=SKU-9.
        Intent order = run("", "action,scanToOrder;add_to_cart_url,https://shop.example/add?sku=${scannedText}");
        assertTrue(order.getBooleanExtra(ShoppingCartWebViewActivity.EXTRA_SCAN_FIRST, false));
        page = open(ShoppingCartWebViewActivity.class, order);
        scan(page, "SKU-9");
        assertEquals("https://shop.example/add?sku=SKU-9", web(page).getLastLoadedUrl());
    }
}
