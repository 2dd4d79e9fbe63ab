/*
 * Runs a scan through ScanToUrlActivity's startScan, reads a location id from the result and loads
 * that location. A found location opens the app's location details class with the check-in flag
 * set; text that is not a number, or an id the service fails on, shows an error dialog that closes
 * the screen when dismissed.
 */
package com.drarivio.android.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.integration.android.IntentIntegrator;
import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.utils.BarcodeScanHelper;
import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.LocationsService;

/**
 * Scans a location id at once and opens that location's details checking in; an unknown id is
 * said so.
 */
public class ScanToCheckInActivity extends DrarivioFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation, so a recreated screen does not start a second scanner.
        if (savedInstanceState == null) {
            ScanToUrlActivity.startScan(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String scannedText = BarcodeScanHelper.getResult(IntentIntegrator.parseActivityResult(requestCode, resultCode, data), this);
        // A cancelled scan closes the screen.
        if (scannedText == null) {
            finish();
            return;
        }
        long id;
        try {
            // Surrounding spaces are ignored, e.g. " 42 " gives id 42, while "A42" goes to
            // showUnknown.
            id = Long.parseLong(scannedText.trim());
        } catch (NumberFormatException e) {
            showUnknown(scannedText);
            return;
        }
        // A final copy of the raw text for the callback's error message.
        final String code = scannedText;
        LocationsService.getLocation(id, new Callback<Location>() {
            @Override
            public void onSuccess(Location location) {
                Intent intent = new Intent(ScanToCheckInActivity.this, ((DrarivioApplication) getApplication()).getLocationDetailsClass());
                // These literal keys match LocationDetails.EXTRA_LOCATION and EXTRA_IS_CHECKIN.
                intent.putExtra("com.drarivio.android.ui.activities.LocationDetails.EXTRA_LOCATION", location);
                intent.putExtra("com.drarivio.private.intent.EXTRA_IS_CHECKIN", true);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(Throwable t) {
                showUnknown(code);
            }
        });
    }

    /**
     * Dismissing the dialog in any way, not only by OK, finishes the activity.
     */
    private void showUnknown(String code) {
        new AlertDialog.Builder(this).setTitle("Error").setMessage("Unknown location: " + code)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                }).show();
    }
}
