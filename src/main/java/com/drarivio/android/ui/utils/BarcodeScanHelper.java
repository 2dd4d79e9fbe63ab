package com.drarivio.android.ui.utils;

import android.content.Context;

import com.google.zxing.integration.android.IntentResult;

/**
 * Reads what the barcode scanner returned.
 */
public class BarcodeScanHelper {

    /** The scanned text, or null when the scan was cancelled. */
    public static String getResult(IntentResult result, Context context) {
        return result == null ? null : result.getContents();
    }

    /** The name of the scanned code's format (e.g. QR_CODE), or null when there is none. */
    public static String getFormat(IntentResult result) {
        return result == null ? null : result.getFormatName();
    }
}
