/*
 * Registers for updates from the network and GPS providers when the service is created and removes
 * them when it is destroyed; each fix in between is passed to LocationsService.setLocation.
 */
package com.drarivio.android.ui.location;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.drarivio.sdk.services.LocationsService;

/**
 * While running, hands each location fix of the network and GPS providers to the SDK, whose
 * location searches use it.
 */
public class LocationMonitor extends Service implements LocationListener {

    /**
     * Together with the 50-metre minimum distance, this one-minute minimum limits how often fixes
     * arrive.
     */
    private static final long MIN_TIME_MS = 60 * 1000;
    private static final float MIN_DISTANCE_M = 50;

    @Override
    public void onCreate() {
        super.onCreate();
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            // A permission failure on one provider does not stop the attempt on the other.
            try {
                // getAllProviders also lists disabled providers, so a provider that is turned off
                // is still requested, while a device without GPS skips it.
                if (manager.getAllProviders().contains(provider)) {
                    manager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
                }
            } catch (SecurityException e) {
                // no location permission: no updates
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        LocationsService.setLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
