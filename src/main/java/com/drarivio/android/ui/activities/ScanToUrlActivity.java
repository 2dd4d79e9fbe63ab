package com.drarivio.android.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.drarivio.android.ui.fragments.WebViewFragment;
import com.drarivio.android.ui.utils.BarcodeScanHelper;

/**
 * Scans at once and opens EXTRA_URL with the scan filled in for ${scannedText} and ${scannedType}
 * in a WebViewActivity, which gets this activity's other extras (title, post data, headers, basic
 * auth, cookie, user agent) too.
 */
public class ScanToUrlActivity extends DrarivioFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startScan(this);
        }
    }

    /** Starts the scanner with the scan options of the activity's intent. */
    static void startScan(DrarivioFragmentActivity activity) {
        IntentIntegrator integrator = new IntentIntegrator(activity);
        integrator.setCaptureActivity(CustomBarcodeScannerActivity.class);
        integrator.addExtra("EXTRA_AUTO_SCAN_DISABLED", activity.getIntent().getBooleanExtra("EXTRA_AUTO_SCAN_DISABLED", false));
        integrator.addExtra("EXTRA_SCAN_HEIGHT_PERCENT", activity.getIntent().getIntExtra("EXTRA_SCAN_HEIGHT_PERCENT", 100));
        integrator.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        String scannedText = BarcodeScanHelper.getResult(result, this);
        // A cancelled scan closes the screen.
        if (scannedText != null) {
            String url = getIntent().getStringExtra("EXTRA_URL")
                    .replace("${scannedText}", scannedText).replace("${scannedType}", String.valueOf(BarcodeScanHelper.getFormat(result)));
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtras(getIntent());
            intent.setData(Uri.parse(url));
            // With custom headers the code also goes as the scancode header, as in WebViewWithScanActivity.
            if (getIntent().hasExtra(WebViewFragment.EXTRA_CUSTOM_HEADERS)) {
                intent.putExtra(WebViewFragment.EXTRA_SCANCODE_HEADER, scannedText);
            }
            startActivity(intent);
        }
        finish();
    }
}
