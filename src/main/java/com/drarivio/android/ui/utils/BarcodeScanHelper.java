package com.drarivio.android.ui.utils;

import android.content.Context;

import com.google.zxing.integration.android.IntentResult;

// Shell: reading the scan result is not written yet.
public class BarcodeScanHelper {

    public static String getResult(IntentResult result, Context context) {
        return null;
    }

    public static String getFormat(IntentResult result) {
        return null;
    }
}
