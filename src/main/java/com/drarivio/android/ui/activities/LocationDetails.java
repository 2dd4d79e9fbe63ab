/*
 * Shows a Location passed under EXTRA_LOCATION as name, address and type, closing at once if it is
 * missing. When EXTRA_IS_CHECKIN is true it also checks the user in through LocationsService and
 * reports progress, success or failure in the message view.
 */
package com.drarivio.android.ui.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.LocationsService;

/**
 * Shows a location; opened with EXTRA_IS_CHECKIN it checks the user in there.
 */
public class LocationDetails extends DrarivioBaseActivity {

    /**
     * ScanToCheckInActivity puts both extras by their literal strings, so changing either key here
     * breaks that path.
     */
    public static final String EXTRA_LOCATION = "com.drarivio.android.ui.activities.LocationDetails.EXTRA_LOCATION";
    public static final String EXTRA_IS_CHECKIN = "com.drarivio.private.intent.EXTRA_IS_CHECKIN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setPageName("Location Details");
        super.onCreate(savedInstanceState);

        Location location = getIntent().getParcelableExtra(EXTRA_LOCATION);
        if (location == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_location_details);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        ((TextView) findViewById(android.R.id.title)).setText(location.getName());
        ((TextView) findViewById(android.R.id.text1)).setText(location.getAddress());
        ((TextView) findViewById(android.R.id.text2)).setText(location.getLocationType());

        // Checked in once, not again when the screen is recreated.
        if (savedInstanceState == null && getIntent().getBooleanExtra(EXTRA_IS_CHECKIN, false)) {
            final TextView message = findViewById(android.R.id.message);
            message.setText("Checking in...");
            // The message view is captured for the callbacks, which overwrite "Checking in..."
            // with the outcome.
            LocationsService.checkIn(location, new Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    message.setText("You are checked in.");
                }

                @Override
                public void onFailure(Throwable error) {
                    message.setText("Check-in failed.");
                    // The failure text is set first, then CallbackFailureChecker gets the error as
                    // well.
                    CallbackFailureChecker.checkCommonFailures(LocationDetails.this, error);
                }
            });
        }
    }
}
