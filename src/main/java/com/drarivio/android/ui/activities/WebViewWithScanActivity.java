/*
 * Adds a SCAN menu action to the web view screen: it opens a barcode scanner, and the scan result
 * is filled into a URL template from the launch intent. That URL is then loaded in the inherited
 * fragment, with custom headers and a post body when the intent provides "EXTRA_CUSTOM_HEADERS".
 */
package com.drarivio.android.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.drarivio.android.ui.utils.BarcodeScanHelper;

public class WebViewWithScanActivity extends WebViewActivity {
    private static final int MENU_ITEM_SCAN = 1;
    public static final String EXTRA_SCAN_URL = "EXTRA_ADD_TO_CART_URL";
    private String mScanUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The scan URL template is required; without it the activity closes right after it is
        // created.
        if(getIntent() != null && getIntent().hasExtra(EXTRA_SCAN_URL))
            mScanUrl = getIntent().getStringExtra(EXTRA_SCAN_URL);
        else
            finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ITEM_SCAN, 0, "SCAN").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == MENU_ITEM_SCAN) {
            loadBarcodeScanner();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any result other than OK, such as a cancelled scan, closes the whole activity.
        if(resultCode != RESULT_OK) {
            finish();
            return;
        }
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            String scannedText = BarcodeScanHelper.getResult(scanResult, this);
            String scannedType = BarcodeScanHelper.getFormat(scanResult);
            // The scanned text is URL-encoded but the format name is put in as it is; for the
            // template "add?c=${scannedText}" and the text "A B", the result is "add?c=A%20B".
            String url = mScanUrl.replace("${scannedText}", Uri.encode(scannedText)).replace("${scannedType}", scannedType);
            // With custom headers, the scanned text is set as the scancode header and the JSON
            // headers are applied before the page is loaded with a one-byte post body.
            if(getIntent().hasExtra("EXTRA_CUSTOM_HEADERS")) {
                setScancodeHeader(scannedText);
                setHeadersJson(getIntent().getStringExtra("EXTRA_CUSTOM_HEADERS"));
                loadUrl(url, new byte[]{0});
            } else {
                loadUrl(url);
            }
        }
    }

    protected void loadBarcodeScanner() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        // Forwards the auto-scan and scan-height settings from the launch intent, with defaults of
        // false and 100, and always allows typed entry; any code type is accepted.
        integrator.setCaptureActivity(CustomBarcodeScannerActivity.class);
        integrator.addExtra("EXTRA_ALLOW_TEXT_ENTRY", true);
        integrator.addExtra("EXTRA_AUTO_SCAN_DISABLED", getIntent().getBooleanExtra("EXTRA_AUTO_SCAN_DISABLED", false));
        integrator.addExtra("EXTRA_SCAN_HEIGHT_PERCENT", getIntent().getIntExtra("EXTRA_SCAN_HEIGHT_PERCENT", 100));
        integrator.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
    }
}
