package com.drarivio.briefcase.activities;

import com.drarivio.android.ui.activities.WebViewWithScanActivity;

// Shell: EXTRA_SCAN_FIRST is not handled yet.
public class ShoppingCartWebViewActivity extends WebViewWithScanActivity {
}
