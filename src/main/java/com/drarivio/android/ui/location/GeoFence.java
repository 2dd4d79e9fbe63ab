/*
 * Keeps system proximity alerts in step with the SDK's locations and reacts when they fire. A
 * plain start, or a sticky restart with a null intent, fetches the locations, removes the alerts
 * recorded in preferences, adds one per location with geo notification on, and records those ids
 * for clearData. A start carrying KEY_PROXIMITY_ENTERING comes from one of those alerts; on
 * entering, it loads that location and posts a notification. An ACTION_GET_CONTENT start instead
 * broadcasts the location list locally.
 */
package com.drarivio.android.ui.location;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.LocationsService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Registers a proximity alert for each location with geo notification enabled. The alert starts
 * this service again with the location id; entering the location posts a notification that opens
 * the main screen, which checks the user in there. An ACTION_GET_CONTENT start answers with the
 * locations instead.
 */
public class GeoFence extends Service {

    /**
     * Preference file holding the ids of registered alerts as decimal strings, which clearData
     * needs to rebuild each alert's PendingIntent.
     */
    private static final String PREFS = "GeoFence";
    private static final String KEY_IDS = "locationIds";
    private static final String EXTRA_LOCATION_ID = "com.drarivio.android.ui.location.GeoFence.EXTRA_LOCATION_ID";
    private static final String CHANNEL = "geofence";

    /**
     * Removes the registered proximity alerts and what was kept about them.
     */
    public static void clearData(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        LocationManager manager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
        for (String id : prefs.getStringSet(KEY_IDS, new HashSet<String>())) {
            // Rebuilding with the same id gives a PendingIntent equal to the registered one,
            // because equality compares the request code and the intent's component, not its
            // extras; that is how removeProximityAlert finds it.
            PendingIntent alert = alertIntent(context, Long.parseLong(id));
            manager.removeProximityAlert(alert);
            alert.cancel();
        }
        prefs.edit().clear().apply();
    }

    /**
     * The location id, cast to int, is the request code, so each location gets its own
     * PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
     */
    private static PendingIntent alertIntent(Context context, long locationId) {
        Intent intent = new Intent(context, GeoFence.class);
        intent.putExtra(EXTRA_LOCATION_ID, locationId);
        // Mutable: the location manager adds KEY_PROXIMITY_ENTERING when it fires.
        return PendingIntent.getService(context, (int) locationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A report request is checked first, then an alert firing; anything else, including a null
        // intent, registers the alerts again.
        if (intent != null && Intent.ACTION_GET_CONTENT.equals(intent.getAction())) {
            sendLocations();
        } else if (intent != null && intent.hasExtra(LocationManager.KEY_PROXIMITY_ENTERING)) {
            // Leaving a location fires the same alert with false, and that case is ignored.
            if (intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)) {
                // A missing id extra reads as 0; a failed lookup posts no notification.
                LocationsService.getLocation(intent.getLongExtra(EXTRA_LOCATION_ID, 0), new Callback<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        notifyEntered(location);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                    }
                });
            }
        } else {
            registerAlerts();
        }
        // START_STICKY has the system restart the service after it is killed, and that restart's
        // null intent re-registers the alerts.
        return START_STICKY;
    }

    private void registerAlerts() {
        LocationsService.findLocations(this, new Callback<List<Location>>() {
            @Override
            public void onSuccess(List<Location> locations) {
                // Old alerts are removed only after the new list arrives, so a failed fetch leaves
                // the previous alerts in place.
                clearData(GeoFence.this);
                LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
                Set<String> ids = new HashSet<>();
                for (Location location : locations) {
                    if (!location.isGeoNotificationEnabled()) {
                        continue;
                    }
                    try {
                        // The radius is in metres, and an expiration of -1 keeps the alert until
                        // it is removed.
                        manager.addProximityAlert(location.getLatitude(), location.getLongitude(), location.getRadius(), -1,
                                alertIntent(GeoFence.this, location.getId()));
                        // The id is recorded only when registration did not throw, so clearData
                        // never tries to remove an alert that was not added.
                        ids.add(Long.toString(location.getId()));
                    } catch (SecurityException e) {
                        // no location permission: no alerts
                    }
                }
                getSharedPreferences(PREFS, MODE_PRIVATE).edit().putStringSet(KEY_IDS, ids).apply();
            }

            @Override
            public void onFailure(Throwable error) {
            }
        });
    }

    private void notifyEntered(Location location) {
        Intent main = DrarivioApplication.getMainActivityIntent(this);
        main.putExtra("com.drarivio.android.ui.activities.LocationDetails.EXTRA_LOCATION", location);
        main.putExtra("com.drarivio.private.intent.EXTRA_IS_CHECKIN", true);
        // The location id serves as both request code and notification id, so each location has
        // its own tap intent and a repeat entry replaces that location's earlier notification.
        PendingIntent content = PendingIntent.getActivity(this, (int) location.getId(), main,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notifications need a channel from Android O on; creating a channel that already exists
        // with the same values does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Nearby locations", NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify((int) location.getId(), new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_points)
                .setContentTitle(location.getName())
                .setContentText("You are near " + location.getName() + ". Tap to check in.")
                .setContentIntent(content)
                .setAutoCancel(true)
                .build());
    }

    /** Answers ACTION_GET_CONTENT (the zohoReport action) with a LocalBroadcast of the locations, nearest first. */
    private void sendLocations() {
        LocationsService.findLocations(this, new Callback<List<Location>>() {
            @Override
            public void onSuccess(List<Location> locations) {
                LocalBroadcastManager.getInstance(GeoFence.this).sendBroadcast(new Intent(Intent.ACTION_GET_CONTENT)
                        .putParcelableArrayListExtra("EXTRA_LOCATIONS", new ArrayList<>(locations)));
            }

            // A failed fetch still sends the broadcast, with an empty list.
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
