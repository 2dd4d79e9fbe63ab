package com.drarivio.briefcase.activities;

import android.os.Bundle;

import com.drarivio.android.ui.activities.WebViewWithScanActivity;

/**
 * The shopping cart page with a scan button; with EXTRA_SCAN_FIRST it opens the scanner at once.
 */
public class ShoppingCartWebViewActivity extends WebViewWithScanActivity {

    public static final String EXTRA_SCAN_FIRST = "EXTRA_SCAN_FIRST";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null && getIntent().getBooleanExtra(EXTRA_SCAN_FIRST, false)) {
            loadBarcodeScanner();
        }
    }
}
