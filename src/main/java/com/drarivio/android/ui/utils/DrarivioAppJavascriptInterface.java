package com.drarivio.android.ui.utils;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import androidx.activity.result.ActivityResultLauncher;

import com.google.zxing.integration.android.IntentIntegrator;
import com.drarivio.android.ui.activities.CustomBarcodeScannerActivity;
import com.drarivio.android.ui.fragments.WebViewFragment;
import com.drarivio.android.ui.views.KioskGrid;

/**
 * The "DrarivioApp" object pages call. Each call keeps the page's callback function name; the
 * fragment calls it with the result.
 */
public class DrarivioAppJavascriptInterface {

    private final WebViewFragment mFragment;
    private String mCallback;
    private ActivityResultLauncher<Intent> mLauncher;

    public DrarivioAppJavascriptInterface(WebViewFragment fragment) {
        mFragment = fragment;
    }

    public void setCallback(String callback) {
        mCallback = callback;
    }

    public String getCallbackFunctionName() {
        return mCallback;
    }

    public void setActivityResultLauncher(ActivityResultLauncher<Intent> launcher) {
        mLauncher = launcher;
    }

    /** Scans a code; the result reaches the fragment's onActivityResult, which calls back {text, type}. */
    @JavascriptInterface
    public void scanBarcode(String callback) {
        mCallback = callback;
        IntentIntegrator.forSupportFragment(mFragment)
                .setCaptureActivity(CustomBarcodeScannerActivity.class)
                .initiateScan();
    }

    /** Opens the URL in the app; when that screen returns, the callback gets {success: true}. */
    @JavascriptInterface
    public void openUrl(String callback, String url) {
        mCallback = callback;
        mLauncher.launch(KioskGrid.parseUrl(url, mFragment.getContext()));
    }
}
