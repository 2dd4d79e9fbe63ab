package com.drarivio.briefcase.activities.sso;

import com.drarivio.android.ui.activities.WebViewActivity;

// Shell: the sign-on pages are not loaded yet.
public class SpiSsoActivity extends WebViewActivity {
}
