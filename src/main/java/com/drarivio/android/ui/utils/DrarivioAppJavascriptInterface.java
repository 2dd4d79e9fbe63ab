package com.drarivio.android.ui.utils;

import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;

import com.drarivio.android.ui.fragments.WebViewFragment;

// Shell: the page-facing methods are not written yet.
public class DrarivioAppJavascriptInterface {

    private String mCallback;

    public DrarivioAppJavascriptInterface(WebViewFragment fragment) {
    }

    public void setCallback(String callback) {
        mCallback = callback;
    }

    public String getCallbackFunctionName() {
        return mCallback;
    }

    public void setActivityResultLauncher(ActivityResultLauncher<Intent> launcher) {
    }
}
