/*
 * Shows a web page in a WebView. The URL and the options that shape its loading (POST body, extra
 * headers, cookie, user agent, basic-auth credentials, background color) come from the fragment
 * arguments. The WebViewClient handles links itself: mailto, sms, tel and other non-http links go
 * to outside apps, and PDF links go to the download path or a viewer. While custom header JSON is
 * still pending, the first non-GET request is replayed by hand through HttpURLConnection so the
 * headers and stored body go out with it. The WebChromeClient drives the progress bar, file
 * uploads and microphone access; each goes through a runtime permission request that
 * onRequestPermissionsResult finishes. Results from the file chooser, barcode scans and the
 * activity launcher flow back into the page, the last two through a JavaScript callback whose name
 * the injected interface object keeps. The header JSON and the callback name survive recreation
 * through onSaveInstanceState.
 */
package com.drarivio.android.ui.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.utils.DrarivioAppJavascriptInterface;
import com.drarivio.android.ui.views.KioskGrid;
import com.drarivio.sdk.services.Drarivio;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WebViewFragment extends DrarivioBaseFragment {
    public static final String EXTRA_WEB_URL = "EXTRA_WEB_URL";
    /**
     * The string is turned into bytes with getBytes(), which uses the platform default charset,
     * and the page is then loaded with a POST instead of a GET.
     */
    public static final String EXTRA_POST_DATA = "EXTRA_POST_DATA";
    /**
     * Sent as a request header named "scancode" on header-carrying loads and on intercepted
     * non-GET requests.
     */
    public static final String EXTRA_SCANCODE_HEADER = "EXTRA_SCANCODE_HEADER";
    /**
     * Parsed with Color.parseColor, so it takes a form such as "#RRGGBB"; a string it cannot parse
     * throws IllegalArgumentException out of onCreateView.
     */
    public static final String EXTRA_BACKGROUND_COLOR_HEX = "EXTRA_BACKGROUND_COLOR_HEX";

    /**
     * A JSON object of string pairs, parsed with Gson into a Map; it is consumed by the first load
     * or intercepted request that uses it and is then removed from the arguments.
     */
    public static final String EXTRA_CUSTOM_HEADERS = "EXTRA_CUSTOM_HEADERS";

    /**
     * Stored as a cookie for the host of EXTRA_WEB_URL, and only when both keys are present.
     */
    public static final String EXTRA_CUSTOM_COOKIE = "EXTRA_CUSTOM_COOKIE";

    /**
     * When present, this replaces the whole user agent; when absent, the app label and version
     * name are appended to the WebView default.
     */
    public static final String EXTRA_CUSTOM_USER_AGENT = "EXTRA_CUSTOM_USER_AGENT";

    /**
     * Expected as "user:password" and split at the first colon only, so "a:b:c" gives user "a" and
     * password "b:c"; a value with no colon falls back to the default auth handling.
     */
    public static final String EXTRA_HTTPS_BASIC_AUTH = "EXTRA_HTTPS_BASIC_AUTH";

    private WebView mWebView;
    private ProgressBar mProgressBar;

    /**
     * Callback used by the older openFileChooser overloads; onActivityResult answers it in
     * preference to mUploadMessage5 and then clears it.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Callback from onShowFileChooser, answered with a one-element array or null once the chooser
     * returns.
     */
    private ValueCallback<Uri[]> mUploadMessage5;
    private DrarivioAppJavascriptInterface mJavascriptInterface;
    private String mScancodeHeader;

    /**
     * A "file:" URI for the photo the camera app writes; it becomes the upload result when the
     * chooser returns OK without a data URI.
     */
    private String mCameraImagePath = null;
    /**
     * javascript: URL that has just been run. onPageFinished runs it once more and then clears it,
     * so a callback fired while a page is loading is still run after that load ends.
     */
    private String mJsToLoad;

    /**
     * Held because the storage permission answer arrives later, in onRequestPermissionsResult, and
     * doDownload reads the URL, agent and type from here.
     */
    private DownloadInfo mDownloadInfo;
    /**
     * Pending custom headers as JSON. They are set from the arguments, the setter or saved state,
     * and set to null by the first loadUrl or intercepted non-GET request that applies them.
     */
    private String mHeadersJson;
    /**
     * Body from the last loadUrl call. It is needed because a WebResourceRequest exposes no body,
     * so shouldInterceptRequest resends this one and then clears it.
     */
    private byte[] mPostData;

    /**
     * The WebView request that asked for audio capture; it is granted once the RECORD_AUDIO
     * permission result comes back.
     */
    private PermissionRequest mAudioPermissionRequest;

    /**
     * Snapshot of one WebView download callback, taken before any permission prompt.
     */
    private static class DownloadInfo {
        final String url;
        final String userAgent;
        final String mimetype;

        DownloadInfo(String url, String userAgent, String mimetype) {
            this.url = url;
            this.userAgent = userAgent;
            this.mimetype = mimetype;
        }
    }

    /****************** Defines Values ********************/
    private final static int FILECHOOSER_RESULTCODE = 1;
    private final static int FILECHOOSER_RESULTCODE_5 = 2;
    /**
     * Instantiated by reflection for each view, so a replacement class must declare a constructor
     * taking a WebViewFragment, and it must be assigned before onCreateView runs.
     */
    public static Class<? extends DrarivioAppJavascriptInterface> sJavascriptInterfaceClass =
            DrarivioAppJavascriptInterface.class;


    /**
     * Implemented by the Application, the hosting Activity or both; after each finished page the
     * application is told first and the activity second.
     */
    public interface PageLoadedListener {
        void onPageLoaded(WebView view, String url);
    }

    /**
     * Any reflection failure, such as a missing constructor or an exception thrown inside it, is
     * rethrown unchecked, so view creation fails.
     */
    private static DrarivioAppJavascriptInterface createJavascriptInterfaceInstance(
            WebViewFragment viewFragment) {
        try {
            return sJavascriptInterfaceClass.getDeclaredConstructor(WebViewFragment.class)
                    .newInstance(viewFragment);
        } catch (Exception e) {
            throw new RuntimeException("Creation failed", e);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_webview, container, false);

        mWebView = (WebView) rootView.findViewById(R.id.webview);
        mProgressBar = (ProgressBar) rootView.findViewById(android.R.id.progress);
        // The arguments must be non-null here; the later null checks on getArguments() do not
        // cover these reads.
        mHeadersJson = getArguments().getString(EXTRA_CUSTOM_HEADERS);
        mScancodeHeader = getArguments().getString(EXTRA_SCANCODE_HEADER);
        mJavascriptInterface = createJavascriptInterfaceInstance(this);

        // On recreation, the saved callback name and headers replace those from the arguments, and
        // restoreState brings back the history, so the initial load further down is skipped.
        if (savedInstanceState != null) {
            mJavascriptInterface.setCallback(savedInstanceState.getString("callback"));
            mHeadersJson = savedInstanceState.getString("headers");
            mWebView.restoreState(savedInstanceState);
        }

        // Do this if pdf downloads are enabled
        if (getContext().getResources().getBoolean(R.bool.drarivio_pdf_download_enabled)) {
            // Registered for each created view; onDestroyView unregisters it under the same
            // resource flag so the two calls stay paired.
            getContext().registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            mWebView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    // Saved before any permission check, so the download can go ahead after an
                    // asynchronous grant.
                    mDownloadInfo = new DownloadInfo(url, userAgent, mimetype);
                    // From Android 10 on, the storage permission check is skipped and the download
                    // starts at once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        doDownload();
                        return;
                    }

                    if (ContextCompat.checkSelfPermission(getContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

                        // Permission is not granted
                        // Should we show an explanation?
                        if (shouldShowRequestPermissionRationale(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            // Show an explanation to the user *asynchronously* -- don't block
                            // this thread waiting for the user's response! After the user
                            // sees the explanation, try again to request the permission.

                            ApplicationInfo ai = getContext().getApplicationInfo();
                            // The label comes from the string resource when one is set, and
                            // otherwise from the label string in the manifest.
                            int stringId = ai.labelRes;
                            String name = stringId == 0 ? ai.nonLocalizedLabel.toString() : getContext().getString(stringId);

                            new AlertDialog.Builder(getContext())
                                    .setTitle("Write to Storage Permission Needed")
                                    .setMessage("To view this file, " + name + " must save it to storage.")
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            //Prompt the user once explanation has been shown
                                            requestPermissions(
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    REQUEST_WRITE_EXTERNAL_PERMISSIONS);
                                        }
                                    })
                                    .show();
                        } else {
                            // No explanation needed, we can request the permission.
                            requestPermissions(
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    REQUEST_WRITE_EXTERNAL_PERMISSIONS);
                        }
                    } else {
                        doDownload();
                    }
                }
            });
        }

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Credentials are taken only from the arguments; a missing key or a value without
                // a colon leaves the challenge to the default handler.
                if (getArguments() != null && getArguments().containsKey(EXTRA_HTTPS_BASIC_AUTH)) {
                    String[] basicCredentials = getArguments().getString(EXTRA_HTTPS_BASIC_AUTH).split(":", 2);
                    if (basicCredentials.length == 2) {
                        handler.proceed(basicCredentials[0], basicCredentials[1]);
                    } else {
                        super.onReceivedHttpAuthRequest(view, handler, host, realm);
                    }
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            // Maps the primary error to a short phrase; any other code, such as an invalid date or
            // a generic invalid certificate, gets the generic text.
            private String getSslErrorMessage(SslError error) {
                switch (error.getPrimaryError()) {
                    case SslError.SSL_NOTYETVALID:
                        return "Certificate is not yet valid.";
                    case SslError.SSL_EXPIRED:
                        return "Certificate has expired.";
                    case SslError.SSL_IDMISMATCH:
                        return "Certificate ID is mismatched.";
                    case SslError.SSL_UNTRUSTED:
                        return "Certificate is untrusted.";
                }
                return "Certificate error.";
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // True when the failing resource is the page's own URL, so the second button then
                // also finishes the activity.
                final boolean goBack = view.getUrl().equalsIgnoreCase(error.getUrl());

                // Both buttons call cancel on the handler, so the load never proceeds past the
                // certificate error; they differ only in whether the activity is closed.
                String message = getSslErrorMessage(error) + " This connection may not be secure, so it was not opened. Do you want to continue?";
                new androidx.appcompat.app.AlertDialog.Builder(getContext())
                        .setTitle("SSL Certificate Error")
                        .setMessage(message)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setNegativeButton("Continue", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                            }
                        })
                        .setPositiveButton(goBack ? "Go Back" : "Cancel",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        handler.cancel();
                                        if (goBack) {
                                            getActivity().finish();
                                        }
                                    }
                                })
                        .show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Returns early once the fragment is detached, because every step below needs the
                // activity.
                super.onPageFinished(view, url);
                Activity activity = getActivity();
                if (activity == null)
                    return;

                // The page title is used as the action bar title only when no page name has been
                // set for this fragment.
                if (getPageName() == null && activity instanceof AppCompatActivity) {
                    ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.setTitle(view.getTitle());
                    }
                }

                Application application = activity.getApplication();
                if (application instanceof PageLoadedListener) {
                    ((PageLoadedListener) application).onPageLoaded(view, url);
                }
                if (activity instanceof PageLoadedListener) {
                    ((PageLoadedListener) activity).onPageLoaded(view, url);
                }

                // Replays a pending JavaScript callback once, on the page that has just loaded,
                // and then clears it.
                if (mJsToLoad != null) {
                    mWebView.loadUrl(mJsToLoad);
                    mJsToLoad = null;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // When detached, the default behavior lets the WebView load the URL itself.
                if (getActivity() == null) {
                    return super.shouldOverrideUrlLoading(view, url);
                }

                Uri uri = Uri.parse(url);
                String path = uri.getLastPathSegment();

                List<String> schemes = Arrays.asList("mailto", "sms", "smsto");

                // mailto, sms and smsto links open a sending app; if none exists, control falls to
                // the end and the WebView tries the URL.
                if (schemes.contains(uri.getScheme().toLowerCase())) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    try {
                        startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        Log.e(WebViewFragment.class.getName(), "No app for URL: " + url, e);
                    }
                } else if (uri.getScheme().equalsIgnoreCase("tel")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                    try {
                        startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        Log.e(WebViewFragment.class.getName(), "No app for URL: " + url, e);
                    }
                } else if (uri.getScheme().toLowerCase().startsWith("http")) {
                    if (path != null && path.toLowerCase().endsWith(".pdf")) {
                        if (rootView.getContext().getResources().getBoolean(R.bool.drarivio_pdf_download_enabled)) {
                            // With downloads enabled, the URL is loaded in the WebView, where the
                            // download listener can receive it.
                            view.loadUrl(url);
                        } else {
                            // Otherwise a PDF viewer app is tried, and when none is installed the
                            // hosted viewer page is loaded with the encoded URL as its parameter.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(url), "application/pdf");
                            try {
                                view.getContext().startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                mWebView.loadUrl("https://docs.google.com/viewer?url=" + Uri.encode(url));
                            }
                        }
                        // In both PDF branches the fragment has handled the link, so the WebView
                        // does not load the original URL itself.
                        return true;
                    } else {
                        // Let WebView deal with this one.
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                } else {
                    // Other schemes, such as intent: URIs, are parsed into an Intent. The
                    // BROWSABLE category is added and the component and selector are cleared, so
                    // only activities that accept browsable links can be started, not a component
                    // named inside the URL.
                    try {
                        Intent intent = Intent.parseUri(url, 0);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivity(intent);
                        return true;
                    } catch (URISyntaxException | ActivityNotFoundException e) {
                        Log.e(WebViewFragment.class.getName(), "Problem parsing URL to intent or no app for it: " + url, e);
                    }
                }
                // Reached when starting an outside app failed, leaving the WebView to try the URL.
                return super.shouldOverrideUrlLoading(view, url);
            }


            // Runs off the main thread for every request. Only a non-GET request made while header
            // JSON is pending is fetched here; the rest load normally.
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              WebResourceRequest request) {
                if (mHeadersJson != null && !request.getMethod().equalsIgnoreCase("GET")) {
                    Type stringStringMap = new TypeToken<Map<String, String>>() {
                    }.getType();
                    Map<String, String> headers = Drarivio.getGson().fromJson(mHeadersJson,
                            stringStringMap);
                    byte[] postData = mPostData;
                    // The headers and body are consumed before the network call, so only this one
                    // request is replayed; if it fails, the fallback below goes out without them.
                    getArguments().remove(EXTRA_CUSTOM_HEADERS);
                    mHeadersJson = null;
                    mPostData = null;
                    try {
                        URL url = new URL(request.getUrl().toString());
                        HttpURLConnection urlConnection = (HttpURLConnection) url
                                .openConnection();
                        // Redirects are not followed so that the Location header and its cookies
                        // can be read and the new page handed back to the WebView.
                        urlConnection.setInstanceFollowRedirects(false);
                        urlConnection.setRequestMethod(request.getMethod());
                        // Headers are set in order: the WebView's own, then the stored cookie,
                        // then the custom ones. A later setRequestProperty replaces an earlier one
                        // with the same key, so a custom "Cookie" entry wins.
                        for (Map.Entry<String, String> entry : request.getRequestHeaders().entrySet()) {
                            urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
                        }
                        String cookie = CookieManager.getInstance().getCookie(url.toString());
                        if (cookie != null) {
                            urlConnection.setRequestProperty("Cookie", cookie);
                        }
                        for (Map.Entry<String, String> entry : headers.entrySet()) {
                            urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
                        }

                        if (mScancodeHeader != null) {
                            urlConnection.setRequestProperty("scancode", mScancodeHeader);
                        }
                        // setDoOutput must come before getOutputStream, which would otherwise
                        // throw for a request without output enabled.
                        if (postData != null) {
                            urlConnection.setDoOutput(true);
                            urlConnection.getOutputStream().write(postData);
                        }

                        // Capture the response code to check for a redirect and for the new Location header
                        int responseCode = urlConnection.getResponseCode();
                        String newLocation = urlConnection.getHeaderField("Location");

                        // If the request was redirected, manually handle it.
                        if (responseCode >= 300 && responseCode < 400 && newLocation != null) {
                            // The user has been redirected so we will manually load the new page.
                            URL newUrl = new URL(url, newLocation);

                            Map<String, List<String>> responseHeaders =
                                    urlConnection.getHeaderFields();
                            // Only the first Set-Cookie key is handled. Its values are stored for
                            // the redirect target's origin and also joined with "; " into a Cookie
                            // header for the reload.
                            for (String key : responseHeaders.keySet()) {
                                if ("Set-Cookie".equalsIgnoreCase(key)) {
                                    List<String> values = responseHeaders.get(key);
                                    if (values != null) {
                                        String baseUrl =
                                                newUrl.getProtocol() + "://" + newUrl.getAuthority();
                                        CookieManager cookieManager =
                                                CookieManager.getInstance();
                                        for (String value : values) {
                                            cookieManager.setCookie(baseUrl, value);
                                        }
                                        headers.put("Cookie", String.join("; ", values));
                                    }
                                    break;
                                }
                            }

                            urlConnection.disconnect();
                            // WebView methods must be called on the main thread, so the reload of
                            // the redirect target is posted there.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                view.loadUrl(newUrl.toString(), headers);
                            });

                            // Return an empty response to stop the original blocking request immediately.
                            return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(new byte[0]));
                        }
                        // For a non-redirect, the connection's body is handed to the WebView
                        // labeled text/html and UTF-8, whatever the server sent.
                        return new WebResourceResponse("text/html", "UTF-8", urlConnection.getInputStream());
                    } catch (Exception e) {
                        Log.e("WebViewFragment", "Error setting custom headers", e);
                        return super.shouldInterceptRequest(view, request);
                    }
                }

                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only the offline error shows a dialog; the description is compared as a plain
                // string.
                if ("net::ERR_INTERNET_DISCONNECTED".contentEquals(error.getDescription())) {
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.error_no_internet_title)
                            .setMessage(R.string.error_no_internet_body)
                            .setPositiveButton(android.R.string.ok, null).show();
                }
            }
        });

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        // Together with overview mode, the wide viewport lays out pages at their declared width
        // and zooms out to fit the screen.
        webSettings.setUseWideViewPort(true);

        if (getArguments() != null && getArguments().containsKey(EXTRA_CUSTOM_USER_AGENT)) {
            webSettings.setUserAgentString(getArguments().getString(EXTRA_CUSTOM_USER_AGENT));
        } else {
            PackageManager packageManager = getContext().getPackageManager();
            String packageName = getContext().getPackageName();
            try {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                // For example, a label "Shop" with version "2.1" turns the agent into the default
                // agent followed by " Shop/2.1".
                String userAgent = packageManager.getApplicationLabel(applicationInfo) + "/" + packageInfo.versionName;
                webSettings.setUserAgentString(webSettings.getUserAgentString() + " " + userAgent);
            } catch (PackageManager.NameNotFoundException e) {
                // If the lookup fails, the default user agent stays unchanged.
                e.printStackTrace();
            }
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are set for each WebView and only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            cookieManager.setAcceptThirdPartyCookies(mWebView, true);

        if (getArguments().containsKey(EXTRA_CUSTOM_COOKIE) && getArguments().containsKey(EXTRA_WEB_URL)) {
            Uri uri = Uri.parse(getArguments().getString(EXTRA_WEB_URL));
            cookieManager.setCookie(uri.getHost(), getArguments().getString(EXTRA_CUSTOM_COOKIE));
        }

        mWebView.setWebChromeClient(new WebChromeClient() {

            // The bar shows and updates below 100 and hides at 100, which WebView reports when a
            // load finishes.
            public void onProgressChanged(WebView view, int progress) {
                // show mProgressBar if progress less than 100%
                if (progress < 100) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(progress);
                } else {
                    mProgressBar.setVisibility(View.GONE);
                }
            }

            // Returning true tells the WebView that filePathCallback will be answered later. A
            // pending callback is answered with null first, so the earlier request is not left
            // waiting.
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Any pending callback must be answered before it is replaced
                if (mUploadMessage5 != null) {
                    mUploadMessage5.onReceiveValue(null);
                }

                mUploadMessage5 = filePathCallback;
                requestCamera();
                return true;
            }

            // These overloads are not overrides; older WebView versions called them by name. The
            // chain fills in empty strings, and the accept type and capture hint are not used, so
            // the picker always asks for images.
            public void openFileChooser(ValueCallback<Uri> uploadFile) {
                openFileChooser(uploadFile, "");
            }

            void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                openFileChooser(uploadMsg, acceptType, "");
            }

            public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                }

                mUploadMessage = uploadFile;
                requestCamera();
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Only audio capture is acted on; the request is stored so the permission result
                // handler can grant it later.
                for (String permission : request.getResources()) {
                    switch (permission) {
                        case "android.webkit.resource.AUDIO_CAPTURE": {
                            mAudioPermissionRequest = request;
                            requestRecordAudio(request);
                            break;
                        }
                    }
                }
            }

        });

        // Exposes the interface object to page scripts under the name given here, which is how
        // pages reach the launcher and barcode callbacks.
        mWebView.addJavascriptInterface(mJavascriptInterface, "DrarivioApp");

        if (getArguments() != null && getArguments().containsKey(EXTRA_BACKGROUND_COLOR_HEX)) {
            mWebView.setBackgroundColor(Color.parseColor(getArguments().getString(EXTRA_BACKGROUND_COLOR_HEX)));
        }

        // The initial load happens only on a fresh creation; on restore, the saved WebView state
        // already holds the page.
        if (savedInstanceState == null && getArguments() != null
                && getArguments().containsKey(EXTRA_WEB_URL)) {
            if (getArguments().containsKey(EXTRA_POST_DATA)) {
                loadUrl(getArguments().getString(EXTRA_WEB_URL),
                        getArguments().getString(EXTRA_POST_DATA).getBytes());
            } else {
                loadUrl(getArguments().getString(EXTRA_WEB_URL));
            }
        }

        // registerForActivityResult must be called before the fragment is started, which holds in
        // onCreateView. Whatever result comes back, the page's callback receives {"success":true}.
        ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("success", true);
            String json = jsonObject.toString();
            // With a callback named "done", this builds "javascript:done({\"success\":true})".
            mJsToLoad = "javascript:" + mJavascriptInterface.getCallbackFunctionName() + "(" + json + ")";
            mWebView.loadUrl(mJsToLoad);
        });

        mJavascriptInterface.setActivityResultLauncher(launcher);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Checked with the same flag used for registering, because unregistering a receiver that
        // was never registered throws IllegalArgumentException.
        if (getContext().getResources().getBoolean(R.bool.drarivio_pdf_download_enabled)) {
            getContext().unregisterReceiver(onDownloadComplete);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The WebView is kept past onDestroyView and released only here.
        mWebView.destroy();
    }

    /**
     * Handles three result kinds: file chooser results, barcode scans and everything else, which
     * goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILECHOOSER_RESULTCODE) {
            Uri result = null;

            if (resultCode == Activity.RESULT_OK) {
                // A gallery pick returns a data URI. A camera shot returns none, so the stored
                // photo path is used. Any result other than OK leaves null, which tells the page
                // the upload was cancelled.
                if (data != null && data.getData() != null) {
                    result = Uri.parse(data.getDataString());
                } else if (mCameraImagePath != null) {
                    result = Uri.parse(mCameraImagePath);
                }
            }

            // Only one of the two callbacks is answered, and the legacy one is checked first.
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            } else if (mUploadMessage5 != null) {
                if (result != null) {
                    mUploadMessage5.onReceiveValue(new Uri[] { result });
                } else {
                    mUploadMessage5.onReceiveValue(null);
                }
                mUploadMessage5 = null;
            }

        } else if (requestCode == IntentIntegrator.REQUEST_CODE &&
                mJavascriptInterface.getCallbackFunctionName() != null) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(
                    requestCode, resultCode, data);

            if (scanResult != null) {
                JsonObject jsonObject = new JsonObject();
                // A scan of "123" in EAN_13 format produces {"text":"123","type":"EAN_13"} as the
                // callback argument.
                jsonObject.addProperty("text", scanResult.getContents());
                jsonObject.addProperty("type", scanResult.getFormatName());
                String json = jsonObject.toString();
                mJsToLoad = "javascript:" + mJavascriptInterface.getCallbackFunctionName() + "(" + json + ")";
                mWebView.loadUrl(mJsToLoad);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * True while the WebView has history to go back in, and onBackButton then steps back one page.
     */
    @Override
    public boolean overrideBackButton() {
        return mWebView.canGoBack();
    }

    @Override
    public void onBackButton() {
        mWebView.goBack();
    }

    public void loadUrl(String url) {
        loadUrl(url, null);
    }

    /**
     * The URL is first rewritten by the application's modifyUrl and then by KioskGrid.parseUrl,
     * and getActivity must be non-null at that point. The order of the checks matters: a body
     * always means a POST; otherwise a URL ending in "pdf", even "?type=pdf", goes to the hosted
     * viewer; only then are pending headers applied.
     */
    public void loadUrl(String url, byte[] postData) {
        String newUrl = KioskGrid.parseUrl(((DrarivioApplication) getActivity().getApplication()).modifyUrl(url));
        // Always overwritten, so a plain load clears any body left from an earlier POST.
        mPostData = postData;
        if (postData != null) {
            // Custom headers are not attached here; the POST reaches shouldInterceptRequest, which
            // adds them while the header JSON is still pending.
            mWebView.postUrl(newUrl, postData);
        } else if (newUrl.endsWith("pdf")) {
            mWebView.loadUrl("https://docs.google.com/viewer?url=" + Uri.encode(newUrl));
        } else if (mHeadersJson != null) {
            Map<String, String> headers = Drarivio.getGson().fromJson(mHeadersJson, new TypeToken<Map<String, String>>() {
            }.getType());
            if (mScancodeHeader != null) {
                headers.put("scancode", mScancodeHeader);
            }
            // Removing the key from the arguments stops a later recreation from reading the
            // consumed headers again.
            getArguments().remove(EXTRA_CUSTOM_HEADERS);
            mHeadersJson = null;
            mWebView.loadUrl(newUrl, headers);
        } else {
            mWebView.loadUrl(newUrl);
        }
    }

    /**
     * Takes effect on the next header-carrying load or intercepted request.
     */
    public void setScancodeHeader(String scancodeHeader) {
        mScancodeHeader = scancodeHeader;
    }

    /**
     * Takes effect on the next loadUrl call or intercepted non-GET request, which then consumes
     * it.
     */
    public void setHeadersJson(String headersJson) {
        mHeadersJson = headersJson;
    }

    private static final int REQUEST_WRITE_EXTERNAL_PERMISSIONS = 500;
    private static final int REQUEST_CAMERA_PERMISSIONS = 501;
    private static final int REQUEST_RECORD_AUDIO_PERMISSIONS = 502;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doDownload();
                }
                break;
            }
            case REQUEST_CAMERA_PERMISSIONS: {
                // The chooser opens whether or not the camera was granted; on denial it simply
                // offers no camera option. Only the first result, the camera, is checked.
                if (grantResults.length > 0) {
                    uploadImage(grantResults[0] == PackageManager.PERMISSION_GRANTED);
                }
                break;
            }
            case REQUEST_RECORD_AUDIO_PERMISSIONS: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Grants every resource the stored WebView request asked for.
                        mAudioPermissionRequest.grant(mAudioPermissionRequest.getResources());
                    }
                }
                break;
            }
        }
    }

    /**
     * Reads mDownloadInfo, so it must run only after the download listener has set it.
     */
    private void doDownload() {
        // Download the file.
        Uri source = Uri.parse(mDownloadInfo.url);

        // Make a new request pointing to the file url
        int idx = mDownloadInfo.url.lastIndexOf("/");
        String filename = mDownloadInfo.url.substring(idx + 1);
        DownloadManager.Request request = new DownloadManager.Request(source);
        request.setDescription("requested " + filename + " downloading");
        request.setTitle(filename);

        // The WebView's cookies and user agent are passed on, so the download is made with the
        // same session as the page.
        String cookie = CookieManager.getInstance().getCookie(mDownloadInfo.url);
        request.addRequestHeader("cookie", cookie);
        request.addRequestHeader("User-Agent", mDownloadInfo.userAgent);

        // Final touches for a proper download request
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        request.setVisibleInDownloadsUi(true);
        request.setMimeType(mDownloadInfo.mimetype);

        DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        // Completion is picked up by onDownloadComplete, which opens the finished file.
        dm.enqueue(request);

        Snackbar.make(mWebView, "Downloading file",
                Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Both camera and storage must be granted to skip the prompt. The explanation path asks for
     * the camera alone, while the direct path asks for both.
     */
    private void requestCamera() {
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            // Should we show an explanation?
            if (shouldShowRequestPermissionRationale(
                    Manifest.permission.CAMERA)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                new AlertDialog.Builder(getContext())
                        .setTitle("Camera Permission Needed")
                        .setMessage("This app can open your camera to take a picture to upload.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //Prompt the user once explanation has been shown
                                requestPermissions(
                                        new String[]{Manifest.permission.CAMERA},
                                        REQUEST_CAMERA_PERMISSIONS);
                            }
                        })
                        .show();
            } else {
                // No explanation needed, we can request the permission.
                requestPermissions(
                        new String[]{Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_CAMERA_PERMISSIONS);
            }
        } else {
            // Both permissions are already granted, so the chooser opens with the camera option.
            uploadImage(true);
        }
    }

    /**
     * Builds a chooser whose main choice picks an image; a camera capture is added as an extra
     * choice when camera is true, a camera app exists and the photo file could be created.
     */
    private void uploadImage(boolean camera) {
        // File Chooser
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");

        // Camera
        Intent[] intentArray;
        if (camera) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = createImageFile();

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The stored path is a file: URI for onActivityResult, while the camera
                    // receives a content URI from FileProvider. The authority must be the package
                    // name plus ".fileprovider", and the file must lie under the provider's
                    // configured paths, or getUriForFile throws IllegalArgumentException.
                    mCameraImagePath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra("PhotoPath", mCameraImagePath);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", photoFile));
                } else {
                    takePictureIntent = null;
                }
            }

            // The array holds zero or one intent, matching whether a camera capture is offered.
            intentArray = new Intent[takePictureIntent != null ? 1 : 0];
            if (takePictureIntent != null) {
                intentArray[0] = takePictureIntent;
            }
        } else {
            intentArray = new Intent[0];
        }

        // Now chooser
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        // The request code routes the answer back to the file-chooser branch of onActivityResult.
        startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
    }

    /**
     * The file name is a "yyyyMMdd_HHmmss" timestamp followed by random digits that createTempFile
     * adds, with a .jpg suffix, in the app's external pictures folder; null is returned when
     * creation fails.
     */
    File createImageFile() {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imageFile = null;
        try {
            imageFile = File.createTempFile(timeStamp, ".jpg", storageDir);
        } catch (IOException e) {
            Log.e("WebView", "Problem creating temp image file", e);
        }

        return imageFile;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("callback", mJavascriptInterface.getCallbackFunctionName());
        // Saves the headers only while they are still pending; after first use this is null.
        outState.putString("headers", mHeadersJson);
        mWebView.saveState(outState);
    }

    /**
     * Opens a downloaded file in a viewing app once the system reports it is complete.
     */
    BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {

        public void onReceive(Context ctxt, Intent intent)
        {
            // Returns early when the fragment is detached, because building the content URI below
            // needs its context.
            if (!intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    || !intent.hasExtra(DownloadManager.EXTRA_DOWNLOAD_ID) || getContext() == null)
                return;

            DownloadManager downloadManager = (DownloadManager) ctxt
                    .getSystemService(Context.DOWNLOAD_SERVICE);
            // -1 is only a default; the hasExtra check above means a real id is present.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(id);

            Cursor c = downloadManager.query(query);
            Intent openFile = new Intent(Intent.ACTION_VIEW);

            // Without a row or a local URI there is nothing to open, so the cursor is closed and
            // the method returns.
            if(!c.moveToFirst() || c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)) == null) {
                c.close();
                return;
            }

            Uri file = Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));

            // file: URIs cannot be passed to other apps from Android 7 on, so local files are
            // converted to a FileProvider content URI first.
            if(file.getScheme().equals("file")) {
                File localFile = new File(file.getPath());
                file = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", localFile);
            }

            String mimeType = c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            // Lets the receiving app read the content URI without a storage permission of its own.
            openFile.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            openFile.setDataAndType(file, mimeType);
            try {
                ctxt.startActivity(openFile);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(ctxt, "No handler for this type of file.", Toast.LENGTH_LONG).show();
            }

            c.close();
        }
    };

    /**
     * When RECORD_AUDIO is already granted, the WebView request is granted at once; otherwise the
     * permission result handler grants the stored request later.
     */
    private void requestRecordAudio(PermissionRequest request) {
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (shouldShowRequestPermissionRationale(
                    Manifest.permission.RECORD_AUDIO)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                new AlertDialog.Builder(getContext())
                        .setTitle("Microphone Permission Needed")
                        .setMessage("Your microphone is used to record audio.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //Prompt the user once explanation has been shown
                                requestPermissions(
                                        new String[]{Manifest.permission.RECORD_AUDIO},
                                        REQUEST_RECORD_AUDIO_PERMISSIONS);
                            }
                        })
                        .show();
            } else {
                // No explanation needed, we can request the permission.
                requestPermissions(
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        REQUEST_RECORD_AUDIO_PERMISSIONS);
            }
        } else {
            request.grant(request.getResources());
        }
    }
}
