package com.drarivio.briefcase.activities;

import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.integration.android.IntentIntegrator;
import com.drarivio.android.ui.activities.CustomBarcodeScannerActivity;
import com.drarivio.android.ui.activities.DrarivioFragmentActivity;
import com.drarivio.android.ui.utils.BarcodeScanHelper;
import com.drarivio.briefcase.activities.sso.SpiSsoActivity;

/**
 * Scans at once, then signs on through SpiSsoActivity at EXTRA_LOGIN_URL and EXTRA_SUCCESS_URL
 * with ${scannedText} filled in.
 */
public class SpiBarcodeScannerActivity extends DrarivioFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.setCaptureActivity(CustomBarcodeScannerActivity.class);
            integrator.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String scannedText = BarcodeScanHelper.getResult(IntentIntegrator.parseActivityResult(requestCode, resultCode, data), this);
        // A cancelled scan closes the screen.
        if (scannedText != null) {
            Intent intent = new Intent(this, SpiSsoActivity.class);
            intent.putExtra("LoginUrl", fill(getIntent().getStringExtra("EXTRA_LOGIN_URL"), scannedText));
            intent.putExtra("SuccessUrl", fill(getIntent().getStringExtra("EXTRA_SUCCESS_URL"), scannedText));
            startActivity(intent);
        }
        finish();
    }

    private static String fill(String url, String scannedText) {
        return url == null ? null : url.replace("${scannedText}", scannedText);
    }
}
