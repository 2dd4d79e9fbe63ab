package com.drarivio.android.ui.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.LocationsService;

import java.util.ArrayList;
import java.util.List;

// Shell: geofencing is not written yet.
public class GeoFence extends Service {

    public static void clearData(Context context) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && Intent.ACTION_GET_CONTENT.equals(intent.getAction())) {
            sendLocations();
        }
        return START_NOT_STICKY;
    }

    /** Answers ACTION_GET_CONTENT (the zohoReport action) with a LocalBroadcast of the locations, nearest first. */
    private void sendLocations() {
        LocationsService.findLocations(this, new Callback<List<Location>>() {
            @Override
            public void onSuccess(List<Location> locations) {
                LocalBroadcastManager.getInstance(GeoFence.this).sendBroadcast(new Intent(Intent.ACTION_GET_CONTENT)
                        .putParcelableArrayListExtra("EXTRA_LOCATIONS", new ArrayList<>(locations)));
            }

            @Override
            public void onFailure(Throwable t) {
                // No locations: the report opens without them.
                onSuccess(new ArrayList<Location>());
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
