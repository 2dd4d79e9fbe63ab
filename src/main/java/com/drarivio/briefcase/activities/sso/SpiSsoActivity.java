package com.drarivio.briefcase.activities.sso;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.drarivio.android.ui.activities.WebViewActivity;
import com.drarivio.android.ui.fragments.WebViewFragment;

/**
 * Signs on at the LoginUrl extra; once that page has loaded it opens the SuccessUrl extra, if
 * given, once.
 */
public class SpiSsoActivity extends WebViewActivity implements WebViewFragment.PageLoadedListener {

    private String mSuccessUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The sign-on page becomes the web view's URL.
        String loginUrl = getIntent().getStringExtra("LoginUrl");
        if (loginUrl != null) {
            getIntent().setData(Uri.parse(loginUrl));
        }
        mSuccessUrl = getIntent().getStringExtra("SuccessUrl");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPageLoaded(WebView view, String url) {
        if (mSuccessUrl != null) {
            String successUrl = mSuccessUrl;
            mSuccessUrl = null;
            loadUrl(successUrl);
        }
    }
}
