/*
 * Robolectric tests for the geofence alerts and the location monitor that start after sign-in.
 * Each test signs in through MainScreenTest's helpers, takes the service starts the app queued
 * from the shadow application, and builds those services by hand. The first test finds registered
 * proximity alerts by looking up their PendingIntents without creating them. It then fires one,
 * follows the notification to the details screen and clears the alerts. The second test feeds a
 * location fix to the shadow location manager and reads back the nearest location.
 */
package com.drarivio.briefcase;

import static com.drarivio.briefcase.MainScreenTest.idle;
import static com.drarivio.briefcase.MainScreenTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.TextView;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.activities.LocationDetails;
import com.drarivio.android.ui.location.GeoFence;
import com.drarivio.android.ui.location.LocationMonitor;
import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.LocationsService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LocationServicesTest {

    private final DrarivioApplication app = (DrarivioApplication) RuntimeEnvironment.getApplication();

    /**
     * Pops the next recorded service start and asserts its target class, so calls must come in the
     * order the app started the services. With nothing queued, the intent is null and the assert
     * throws before comparing.
     */
    private Intent startedService(Class<?> service) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * FLAG_NO_CREATE makes getService return null unless a matching PendingIntent already exists.
     * A non-null result therefore means the app registered an alert for that location. Matching
     * uses the request code (the location id cast to int) and the GeoFence component, so
     * alert(app, 2) returning null means location 2 has no alert.
     */
    private static PendingIntent alert(Context context, long locationId) {
        return PendingIntent.getService(context, (int) locationId, new Intent(context, GeoFence.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
    }

    @Test
    public void enteringAGeoLocationNotifiesAndTheNotificationChecksInThere() throws Exception {
        signIn();
        // Runs GeoFence with the intent sign-in queued, delivered as start id 1. The
        // LocationMonitor start queued next is only checked, not run.
        Robolectric.buildService(GeoFence.class, startedService(GeoFence.class)).create().startCommand(0, 1);
        startedService(LocationMonitor.class);
        idle();
        // alerts for the geo-enabled Downtown branch and North warehouse only
        PendingIntent downtown = alert(app, 1);
        assertNotNull(downtown);
        assertNotNull(alert(app, 3));
        assertNull(alert(app, 2));

        // the location manager fires the alert: entering
        downtown.send(app, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
        Robolectric.buildService(GeoFence.class, startedService(GeoFence.class)).create().startCommand(0, 2);
        idle();
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Downtown branch", shadowOf(posted.get(0)).getContentTitle().toString());

        // the user taps it: the main screen opens the location and checks in
        StartApp device = new StartApp();
        // Carries the notification's saved intent on to the screen it opens; the check-in is then
        // recorded under the key "alice:1" (user, then location id).
        LocationDetails details = (LocationDetails) device.run(shadowOf(posted.get(0).contentIntent).getSavedIntent());
        assertEquals("You are checked in.", ((TextView) details.findViewById(android.R.id.message)).getText().toString());
        assertTrue(LocationsService.CHECKINS.contains("alice:1"));

        // log-out clears the alerts
        GeoFence.clearData(app);
        assertNull(alert(app, 1));
        assertNull(alert(app, 3));
    }

    @Test
    public void locationMonitorHandsFixesToTheSdkUntilStopped() {
        signIn();
        // GeoFence's start is popped but never run, so any listener found below was registered by
        // the monitor's create alone.
        startedService(GeoFence.class);
        ServiceController<LocationMonitor> monitor = Robolectric.buildService(LocationMonitor.class, startedService(LocationMonitor.class)).create();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(!shadowOf(manager).getLocationUpdateListeners().isEmpty());

        android.location.Location fix = new android.location.Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(37.8044);
        fix.setLongitude(-122.2712);
        // The fix reaches every registered listener; the test expects the first location the SDK
        // then returns to be North warehouse.
        shadowOf(manager).simulateLocation(fix);
        final StringBuilder nearest = new StringBuilder();
        LocationsService.findLocations(app, new Callback<List<Location>>() {
            public void onSuccess(List<Location> result) {
                nearest.append(result.get(0).getName());
            }

            public void onFailure(Throwable error) {
            }
        });
        idle();
        assertEquals("North warehouse", nearest.toString());

        // log-out stops it
        monitor.destroy();
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }
}
