/*
 * Exercises the web page screen under Robolectric: URL templating, user agent, cookies and
 * background colour, link and PDF handling, POST loads with custom headers, auth and SSL prompts,
 * the page's JavaScript bridge, file uploads, permissions, downloads and back navigation.
 * PostingWebView replaces WebView.postUrl so the posted URL and body can be read back;
 * ListeningActivity records page-loaded callbacks and NoDownloadsActivity reports the PDF download
 * flag as off. The open helper runs Robolectric's full activity setup and then drains the main
 * looper, so each test starts from a page whose posted setup work has run. Tests then call the
 * WebView's client, chrome client, JavaScript interface and download listener directly, as the
 * engine would, and check intents, dialogs, headers and loaded URLs through the shadows.
 */
package com.drarivio.briefcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.CustomBarcodeScannerActivity;
import com.drarivio.android.ui.activities.WebViewActivity;
import com.drarivio.android.ui.fragments.WebViewFragment;
import com.drarivio.android.ui.utils.DrarivioAppJavascriptInterface;
import com.drarivio.sdk.services.Drarivio;
import com.google.zxing.client.android.Intents;
import com.drarivio.sdk.services.UsersService;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPageTest.PostingWebView.class)
public class WebPageTest {

    /** The host's WebView, also keeping what the page posts. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Set only by postUrl below; both fields stay null until the page posts.
         */
        String postedUrl;
        byte[] posted;

        /**
         * Overriding the shadow's implementation means a POST load is recorded instead of
         * performed.
         */
        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            posted = data;
        }
    }

    /**
     * The test checks that a finished page load reaches this activity through the
     * PageLoadedListener interface.
     */
    public static class ListeningActivity extends WebViewActivity implements WebViewFragment.PageLoadedListener {
        String loaded;

        @Override
        public void onPageLoaded(WebView view, String url) {
            // Holds the last URL reported as finished; null until then.
            loaded = url;
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity open(Class<? extends Activity> cls, Intent intent) {
        // setup runs create, start, post-create, resume and visible; the looper is then idled so
        // work posted during setup has run before any assertion.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    private static WebViewActivity shopPage() {
        return (WebViewActivity) open(WebViewActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/")));
    }

    private static WebView webView(Activity activity) {
        // R.id.webview is the WebView held by the activity's layout.
        return activity.findViewById(R.id.webview);
    }

    private static PostingWebView shadow(WebView webView) {
        // Works only because the class-level Config installs PostingWebView as WebView's shadow;
        // otherwise the extracted shadow would be of another type.
        return Shadow.extract(webView);
    }

    @Test
    public void opensThePageWithTheUsersValues() {
        // Logs a user in and fetches that user's record so the URL placeholders have values;
        // idling lets the fetch complete.
        Drarivio.setUser("alice", "briefcase1", Drarivio.SocialType.NONE, false);
        UsersService.getUser("alice", null);
        idle();
        // ${attr1} and ${token} are filled from the user; ${nope} matches nothing and is expected
        // to become empty.
        Intent intent = new Intent().putExtra(WebViewFragment.EXTRA_WEB_URL, "https://shop.example/p?c=${attr1}&t=${token}&x=${nope}")
                .putExtra(WebViewFragment.EXTRA_CUSTOM_COOKIE, "sid=42")
                .putExtra(WebViewFragment.EXTRA_BACKGROUND_COLOR_HEX, "#112233");
        ListeningActivity activity = (ListeningActivity) open(ListeningActivity.class, intent);
        WebView webView = webView(activity);

        // The expected URL traced: c takes the user's attribute C-1001, t takes the session token,
        // and x is left empty for the unknown key.
        String url = "https://shop.example/p?c=C-1001&t=" + Drarivio.getToken().getToken() + "&x=";
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Without a custom user agent, the app keeps the WebView default and appends its own name
        // and version.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" Briefcase/1.0.0"));
        assertEquals("sid=42", CookieManager.getInstance().getCookie("https://shop.example/"));
        assertEquals(Color.parseColor("#112233"), shadowOf(webView).getBackgroundColor());

        // Calling onPageFinished directly stands in for the engine finishing the load; the
        // activity should then record the URL and copy the page title into its action bar.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertEquals(url, activity.loaded);
        assertEquals(webView.getTitle(), ((AppCompatActivity) activity).getSupportActionBar().getTitle());
    }

    @Test
    public void postsOrShowsAPdfInTheViewer() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/a.pdf"))
                .putExtra(WebViewFragment.EXTRA_CUSTOM_USER_AGENT, "Kiosk/2");
        WebView webView = webView(open(WebViewActivity.class, intent));
        // A PDF URL is not loaded directly but through an online document viewer, with the
        // original URL percent-encoded as its url parameter.
        assertEquals("https://docs.google.com/viewer?url=https%3A%2F%2Fdocs.example%2Fa.pdf", shadowOf(webView).getLastLoadedUrl());
        // A custom user agent replaces the default whole rather than being appended to it.
        assertEquals("Kiosk/2", webView.getSettings().getUserAgentString());

        intent = new Intent().putExtra(WebViewFragment.EXTRA_WEB_URL, "https://shop.example/order")
                .putExtra(WebViewFragment.EXTRA_POST_DATA, "sku=7");
        // With post data the page is posted to the URL instead of loaded; PostingWebView captures
        // both the URL and the body.
        webView = webView(open(WebViewActivity.class, intent));
        assertEquals("https://shop.example/order", shadow(webView).postedUrl);
        assertEquals("sku=7", new String(shadow(webView).posted));
    }

    @Test
    public void linksOpenTheirAppsAndPdfsDownload() {
        Activity activity = shopPage();
        WebView webView = webView(activity);
        // shouldOverrideUrlLoading returns true when the app handled the link itself and false
        // when the WebView should load it.
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // mail, phone and map links each leave the page as an intent; Robolectric records these
        // without needing an app to resolve them, so each call returns true.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@shop.example"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5550101"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, "geo:0,0?q=shop"));
        Intent geo = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("geo:0,0?q=shop"), geo.getData());
        assertTrue(geo.hasCategory(Intent.CATEGORY_BROWSABLE));

        // An ordinary https link stays in the WebView, while a PDF link, matched regardless of
        // case, is taken over and loaded by the app itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://shop.example/next"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://shop.example/a.PDF"));
        assertEquals("https://shop.example/a.PDF", shadowOf(webView).getLastLoadedUrl());

        // a scheme no app takes is left to the WebView
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities on, Robolectric refuses intents that no activity resolves, so the
        // same three links now come back false.
        assertFalse(client.shouldOverrideUrlLoading(webView, "geo:0,0?q=shop"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "mailto:help@shop.example"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "tel:5550101"));
    }

    /** An app built with PDF downloads off. */
    public static class NoDownloadsActivity extends WebViewActivity {
        /**
         * Built on the first call and returned by every later one.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            Resources r = super.getResources();
            if (resources == null) resources = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override
                public boolean getBoolean(int id) {
                    // Reports the PDF download flag as false and passes every other boolean
                    // through unchanged.
                    return id != R.bool.drarivio_pdf_download_enabled && super.getBoolean(id);
                }
            };
            return resources;
        }
    }

    @Test
    public void withoutDownloadsAPdfLinkOpensInAPdfAppOrTheViewer() {
        Activity activity = open(NoDownloadsActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/")));
        WebView webView = webView(activity);

        // With downloads off, the PDF link becomes a VIEW intent typed application/pdf, so an
        // installed PDF app can open it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://shop.example/a.pdf"));
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", pdf.getType());
        assertEquals(Uri.parse("https://shop.example/a.pdf"), pdf.getData());

        // Once no app resolves intents, the same link falls back to loading the online viewer in
        // the page.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://shop.example/a.pdf");
        assertEquals("https://docs.google.com/viewer?url=https%3A%2F%2Fshop.example%2Fa.pdf", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * A fake main-frame POST request carrying an Accept-Language header, used to drive
     * shouldInterceptRequest as the engine would.
     */
    private static WebResourceRequest post(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "POST"; }
            public Map<String, String> getRequestHeaders() { return Map.of("Accept-Language", "de"); }
        };
    }

    @Test
    public void customHeadersGoWithAPostAndItsRedirectCarriesTheCookie() throws Exception {
        List<String> seen = new ArrayList<>();
        // Port 0 lets the system pick a free port; the server logs each request's method, path,
        // X-Shop, scancode, Accept-Language, Cookie and body, then answers /form with a
        // cookie-setting redirect and anything else with a short page.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("X-Shop")
                    + " " + exchange.getRequestHeaders().getFirst("scancode") + " " + exchange.getRequestHeaders().getFirst("Accept-Language")
                    + " " + exchange.getRequestHeaders().getFirst("Cookie") + " " + new String(exchange.getRequestBody().readAllBytes()));
            if (exchange.getRequestURI().getPath().equals("/form")) {
                exchange.getResponseHeaders().add("Set-Cookie", "s=abc");
                exchange.getResponseHeaders().add("Location", "/done");
                // A length of -1 sends the 302 with no body.
                exchange.sendResponseHeaders(302, -1);
            } else {
                // 12 is the byte length of the page body written next.
                exchange.sendResponseHeaders(200, 12);
                exchange.getResponseBody().write("<p>plain</p>".getBytes());
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Intent intent = new Intent().putExtra(WebViewFragment.EXTRA_WEB_URL, base + "/form")
                    .putExtra(WebViewFragment.EXTRA_POST_DATA, "sku=7")
                    .putExtra(WebViewFragment.EXTRA_CUSTOM_HEADERS, "{\"X-Shop\":\"7\"}")
                    .putExtra(WebViewFragment.EXTRA_SCANCODE_HEADER, "0123");
            WebViewActivity activity = (WebViewActivity) open(WebViewActivity.class, intent);
            WebView webView = webView(activity);
            WebViewClient client = shadowOf(webView).getWebViewClient();

            // The first intercepted POST is sent with the custom headers, scancode header and
            // body; the app returns an empty response and loads the redirect target in the WebView
            // instead, carrying the new cookie and the custom headers.
            WebResourceResponse response = client.shouldInterceptRequest(webView, post(base + "/form"));
            assertEquals(-1, response.getData().read());
            idle();
            assertEquals(base + "/done", shadowOf(webView).getLastLoadedUrl());
            assertEquals("s=abc", shadowOf(webView).getLastAdditionalHttpHeaders().get("Cookie"));
            assertEquals("7", shadowOf(webView).getLastAdditionalHttpHeaders().get("X-Shop"));
            assertEquals("s=abc", CookieManager.getInstance().getCookie(base));
            // the headers go once; then the WebView makes its own requests
            assertNull(client.shouldInterceptRequest(webView, post(base + "/again")));

            // A changed headers JSON applies to the next intercepted request, whose logged line
            // shows X-Shop 8, the scancode header still sent and the cookie from the redirect.
            activity.setHeadersJson("{\"X-Shop\":\"8\"}");
            response = client.shouldInterceptRequest(webView, post(base + "/plain"));
            assertEquals("<p>plain</p>", new String(response.getData().readAllBytes()));
            // The first request carried no cookie, logged as null; the second had an empty body,
            // so its line ends with a space.
            assertEquals(Arrays.asList("POST /form 7 0123 de null sku=7", "POST /plain 8 0123 de s=abc "), seen);

            // a page load without a body takes the headers itself
            activity.setHeadersJson("{\"X-Shop\":\"9\"}");
            activity.loadUrl(base + "/get");
            assertEquals("9", shadowOf(webView).getLastAdditionalHttpHeaders().get("X-Shop"));
        } finally {
            // Stopped even when an assertion fails, so the port is released.
            server.stop(0);
        }
    }

    @Test
    public void basicAuthAnswersAndAnSslErrorAsks() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/"))
                .putExtra(WebViewFragment.EXTRA_HTTPS_BASIC_AUTH, "kiosk:s3cret");
        Activity activity = open(WebViewActivity.class, intent);
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        List<String> answers = new ArrayList<>();

        // The basic-auth extra is split into user and password and passed to proceed at once, with
        // no prompt.
        client.onReceivedHttpAuthRequest(webView, new HttpAuthHandler() {
            public void proceed(String user, String password) { answers.add(user + ":" + password); }
        }, "shop.example", "shop");
        SslErrorHandler handler = new SslErrorHandler() {
            public void proceed() { answers.add("proceed"); }
            public void cancel() { answers.add("cancel"); }
        };
        // For an error on a URL other than the page's, the dialog names the problem and its
        // positive button reads Cancel; the negative button is pressed here and the handler
        // records cancel.
        client.onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://cdn.example/x.js"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("Certificate is untrusted."));
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        // For an error on the page's own URL the positive button reads Go Back; pressing it
        // cancels the handler again and finishes the activity, so proceed is never called.
        client.onReceivedSslError(webView, handler, new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, "https://shop.example/"));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Go Back", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("kiosk:s3cret", "cancel", "cancel"), answers);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePageScansAndOpensUrlsWithCallbacks() {
        Activity activity = shopPage();
        WebView webView = webView(activity);
        // The page reaches the app through a JavaScript interface registered under this name; the
        // test calls its methods as page script would.
        DrarivioAppJavascriptInterface app = (DrarivioAppJavascriptInterface) shadowOf(webView).getJavascriptInterface("DrarivioApp");

        app.scanBarcode("onScan");
        // scanBarcode starts the scanner for a result; feeding a result back makes the page load a
        // javascript: URL that calls the named function with the text and format as JSON.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CustomBarcodeScannerActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "0123").putExtra(Intents.Scan.RESULT_FORMAT, "EAN_13"));
        assertEquals("javascript:onScan({\"text\":\"0123\",\"type\":\"EAN_13\"})", shadowOf(webView).getLastLoadedUrl());

        // openUrl opens another web page screen for a result; even when that screen comes back
        // cancelled, the callback receives success true.
        app.openUrl("onDone", "https://shop.example/cart");
        Intent page = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://shop.example/cart", page.getDataString());
        shadowOf(activity).receiveResult(page, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:onDone({\"success\":true})", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void uploadsOfferCameraAndFilesAndTheMicrophoneAsks() throws Exception {
        Sdk.forgetFileProviderRoots();
        Activity activity = shopPage();
        WebView webView = webView(activity);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registers a camera app so the photo capture intent resolves and the chooser can offer
        // it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        List<List<Uri>> chosen = new ArrayList<>();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        ValueCallback<Uri[]> pick = uris -> chosen.add(uris == null ? null : Arrays.asList(uris));

        chrome.onShowFileChooser(webView, pick, null);
        // Opening the chooser first asks for camera and storage permissions; grantRequested hands
        // back that request, whose list is checked here.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(Sdk.grantRequested(activity).requestedPermissions));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The camera intent is the chooser's first initial intent, and its output is a content URI
        // from the app's file provider.
        Intent photo = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.drarivio.briefcase.fileprovider", output.getAuthority());
        // A RESULT_OK without data means the camera wrote the photo, so the callback gets the
        // output file; only its last path segment is compared.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(output.getLastPathSegment(), chosen.get(0).get(0).getLastPathSegment());

        Uri file = Uri.parse("content://files.example/doc/7");
        // Two more rounds: one returns a picked file's URI in the result data, the other is
        // cancelled and must call back with null.
        chrome.onShowFileChooser(webView, pick, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(file));
        chrome.onShowFileChooser(webView, pick, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(file), chosen.get(1));
        assertNull(chosen.get(2));

        List<String> granted = new ArrayList<>();
        // A web audio capture request leads to a RECORD_AUDIO permission request; once that is
        // granted, the same resource list is granted to the page.
        chrome.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://shop.example/"); }
            public String[] getResources() { return new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] resources) { granted.addAll(Arrays.asList(resources)); }
            public void deny() { }
        });
        assertEquals(Manifest.permission.RECORD_AUDIO, Sdk.grantRequested(activity).requestedPermissions[0]);
        assertEquals(Arrays.asList(PermissionRequest.RESOURCE_AUDIO_CAPTURE), granted);
    }

    @Test
    public void downloadsGoThroughDownloadManagerAndOpenWhenComplete() throws Exception {
        Sdk.forgetFileProviderRoots();
        Activity activity = shopPage();
        // A cookie for the page's origin, which the download request must carry.
        CookieManager.getInstance().setCookie("https://shop.example/", "sid=9");
        // as on a device, the public Download folder lies in the external storage
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // The listener arguments are URL, user agent, content disposition, MIME type and content
        // length.
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart("https://shop.example/docs/a.pdf", "Page/1",
                "attachment", "application/pdf", 10);

        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        // The queued download carries the page's cookie and the user agent passed by the page.
        assertEquals(Arrays.asList(Pair.create("cookie", "sid=9"), Pair.create("User-Agent", "Page/1")), request.getRequestHeaders());
        assertEquals("application/pdf", request.getMimeType().toString());

        // The ID matches the request read back with getRequest(0) above.
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
        // delivered to the receiver with the context it was registered on, as Android does
        BroadcastReceiver receiver = shadowOf(activity.getApplication()).getReceiversForIntent(complete).get(0);
        // When the file exists, the completed download opens as a VIEW intent on a file provider
        // URI under Download.
        receiver.onReceive(activity, complete);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.drarivio.briefcase.fileprovider/Download/a.pdf", view.getDataString());

        shadowOf(activity.getApplication()).checkActivities(true);
        // With no app resolving that VIEW intent, a toast reports it instead.
        receiver.onReceive(activity, complete);
        assertEquals("No handler for this type of file.", ShadowToast.getTextOfLatestToast());

        // a failed download has no local file
        MatrixCursor failed = new MatrixCursor(new String[] {DownloadManager.COLUMN_LOCAL_URI});
        failed.addRow(new Object[] {null});
        // A context whose DownloadManager returns the failed cursor; the receiver must close the
        // cursor even though there is no file to open.
        receiver.onReceive(new ContextWrapper(activity) {
            @Override
            public Object getSystemService(String name) {
                return new DownloadManager(activity) {
                    @Override
                    public Cursor query(Query query) {
                        return failed;
                    }
                };
            }
        }, complete);
        assertTrue(failed.isClosed());

        // the receiver goes with the page's view
        activity.recreate();
        idle();
        // Still exactly one receiver after recreate: the old page's receiver was dropped and the
        // new one registered.
        assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(complete).size());
    }

    @Test
    public void backGoesBackInThePageBeforeLeaving() {
        WebViewActivity activity = shopPage();
        // Two history entries let the page go back, so the first back press steps back inside the
        // page; once that step is used, the next press finishes the activity.
        shadowOf(webView(activity)).pushEntryToHistory("https://shop.example/");
        shadowOf(webView(activity)).pushEntryToHistory("https://shop.example/2");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
