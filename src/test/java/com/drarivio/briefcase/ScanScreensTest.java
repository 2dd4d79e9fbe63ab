/*
 * Tests the screens that start a barcode scan and act on its result. QrUrlScanActivity accepts
 * only a scanned web URL and passes it to WebViewActivity. WebViewWithScanActivity fills the
 * placeholders of its add-to-cart URL, then loads it or, with custom headers, posts it. The
 * scanner itself never runs: answerScan takes the intent a screen started for a result, checks it
 * targets CustomBarcodeScannerActivity and feeds back a result built by ScanDevice.scanned.
 */
package com.drarivio.briefcase;

import static com.drarivio.briefcase.ScanDevice.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.drarivio.android.ui.activities.CustomBarcodeScannerActivity;
import com.drarivio.android.ui.activities.QrUrlScanActivity;
import com.drarivio.android.ui.activities.WebViewActivity;
import com.drarivio.android.ui.activities.WebViewWithScanActivity;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScanScreensTest {
    /**
     * Placeholder template; scanning 0123 as a QR code becomes cart?code=0123&type=QR_CODE.
     */
    private static final String CART = "https://shop.example/cart?code=${scannedText}&type=${scannedType}";

    /** Answers the scan the screen asked for with the given result. */
    private static void answerScan(Activity screen, int resultCode, Intent result) {
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CustomBarcodeScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        // Delivers the result against the same intent the screen started, then idles so the screen
        // handles it.
        shadowOf(screen).receiveResult(scan.intent, resultCode, result);
        idle();
    }

    /**
     * Depth-first search of the view tree for the first WebView, or null when there is none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void aScannedUrlOpensInTheWebViewAndAnythingElseIsRefused() {
        Activity screen = Robolectric.buildActivity(QrUrlScanActivity.class).setup().get();
        answerScan(screen, Activity.RESULT_OK, scanned("not a url"));
        // Plain text is refused with an alert, and the screen stays open.
        assertEquals("Invalid URL", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(screen.isFinishing());

        screen = Robolectric.buildActivity(QrUrlScanActivity.class).setup().get();
        // A file URL does not close the screen either; only the web URL below is taken.
        answerScan(screen, Activity.RESULT_OK, scanned("file:///data/local/page.html"));
        assertFalse(screen.isFinishing());

        screen = Robolectric.buildActivity(QrUrlScanActivity.class).setup().get();
        answerScan(screen, Activity.RESULT_OK, scanned("https://www.briefcase.example/offer"));
        // An accepted URL closes the scan screen and starts the web view with the URL as its data.
        assertTrue(screen.isFinishing());
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(Uri.parse("https://www.briefcase.example/offer"), web.getData());
    }

    private Activity cart(Intent intent) {
        Activity screen = Robolectric.buildActivity(WebViewWithScanActivity.class, intent
                .setData(Uri.parse("https://shop.example/")).putExtra(WebViewWithScanActivity.EXTRA_SCAN_URL, CART)).setup().get();
        idle();
        // Clicks the menu item with id 1, which these tests use to start the scan.
        shadowOf(screen).clickMenuItem(1);
        return screen;
    }

    @Test
    @Config(shadows = WebPageTest.PostingWebView.class)
    public void scanFillsTheAddToCartUrlAndLoadsIt() {
        // The same base intent is reused, and copied where extras differ, so each case starts from
        // the same page and template.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewWithScanActivity.class);
        Activity screen = cart(intent);
        answerScan(screen, Activity.RESULT_OK, scanned("0123"));
        WebView web = webView(screen.getWindow().getDecorView());
        assertEquals("https://shop.example/cart?code=0123&type=QR_CODE", shadowOf(web).getLastLoadedUrl());
        assertFalse(screen.isFinishing());

        // recreated (rotated) while the scanner is open, the screen still loads the result
        screen = Robolectric.buildActivity(WebViewWithScanActivity.class, screen.getIntent()).setup().recreate().get();
        // The rebuilt screen has no recorded pending scan, so the result is delivered straight to
        // onActivityResult with IntentIntegrator's request code.
        shadowOf(screen).callOnActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, scanned("0789"));
        web = webView(screen.getWindow().getDecorView());
        assertEquals("https://shop.example/cart?code=0789&type=QR_CODE", shadowOf(web).getLastLoadedUrl());

        // With EXTRA_CUSTOM_HEADERS set, the filled URL is posted rather than loaded; the shadow
        // records the URL and a body of one zero byte.
        screen = cart(new Intent(intent).putExtra("EXTRA_CUSTOM_HEADERS", "{\"store\":\"12\"}"));
        answerScan(screen, Activity.RESULT_OK, scanned("0456"));
        WebPageTest.PostingWebView posting = Shadow.extract(webView(screen.getWindow().getDecorView()));
        assertEquals("https://shop.example/cart?code=0456&type=QR_CODE", posting.postedUrl);
        assertArrayEquals(new byte[]{0}, posting.posted);

        screen = cart(new Intent(intent));
        // Cancelling the scan closes the screen.
        answerScan(screen, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutAnAddToCartUrlTheScreenClosesAtOnce() {
        Activity screen = Robolectric.buildActivity(WebViewWithScanActivity.class,
                new Intent().setData(Uri.parse("https://shop.example/"))).setup().get();
        // Without EXTRA_SCAN_URL the screen finishes during setup and never starts the scanner.
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }
}
