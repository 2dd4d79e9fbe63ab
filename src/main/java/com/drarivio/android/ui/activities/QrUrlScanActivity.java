package com.drarivio.android.ui.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.URLUtil;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.drarivio.android.ui.utils.BarcodeScanHelper;

import java.util.Collections;

/**
 * Launches the barcode reader to scan for a URL. When a URL is scanned, it will be displayed in a web view.
 *
 */
public class QrUrlScanActivity extends DrarivioFragmentActivity
{

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // No fragment class extra is needed; the base only sets up the layout and toolbar.
    super.onCreate(savedInstanceState);
    
    IntentIntegrator integrator = new IntentIntegrator(this);
    integrator.setCaptureActivity(CustomBarcodeScannerActivity.class);
    // Both scanner options pass through from this activity's intent, defaulting to auto-scan
    // enabled and 100 percent scan height.
    integrator.addExtra("EXTRA_AUTO_SCAN_DISABLED",
        getIntent().getBooleanExtra("EXTRA_AUTO_SCAN_DISABLED", false));
    integrator.addExtra("EXTRA_SCAN_HEIGHT_PERCENT",
        getIntent().getIntExtra("EXTRA_SCAN_HEIGHT_PERCENT", 100));
    integrator.initiateScan(Collections.singleton("QR_CODE"));
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Returns null for results that do not belong to the scan request.
    IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
    if (result != null)
    {
      String url = BarcodeScanHelper.getResult(result, this);
      // A null, malformed or non-web (file, script, content) scan result shows an error and
      // leaves this activity open.
      if (!URLUtil.isNetworkUrl(url))
      {
        new AlertDialog.Builder(this).setTitle("Error").setMessage("Invalid URL").setPositiveButton(android.R.string.ok, null).show();
        return;
      }

      Intent intent = new Intent(this, WebViewActivity.class);
      intent.setData(Uri.parse(url));
      
      // Finishing first removes this screen from the back stack, so Back from the web view does
      // not return to the scanner.
      finish();
      startActivity(intent);
      
    }
    else
    {
      super.onActivityResult(requestCode, resultCode, data);
      // Results that do not come from the scanner close this screen.
      finish();
    }
  }
}
