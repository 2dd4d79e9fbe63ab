// Stand-in for the maker's SDK: the company's locations, nearest first when the device knows where it is.
package com.drarivio.sdk.services;

import android.content.Context;
import android.location.LocationManager;

import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.entities.Status;
import com.drarivio.sdk.entities.User;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class LocationsService {
    /** Every check-in the server received, as "username:locationId"; emptied by Drarivio.setApiKey. */
    public static final List<String> CHECKINS = new ArrayList<>();

    private static android.location.Location sFix;

    static void reset() {
        CHECKINS.clear();
        sFix = null;
    }

    /** The device's latest fix, used by later searches. */
    public static void setLocation(android.location.Location fix) {
        sFix = fix;
    }

    /** Checks the signed-in user in at the location. */
    public static void checkIn(Location location, Callback<Void> callback) {
        Drarivio.call("checkIn " + location.id, callback, backend -> {
            User user = Drarivio.signIn(backend, true);
            CHECKINS.add(user.username + ":" + location.id);
            return null;
        });
    }

    public static void findLocations(Context context, Callback<List<Location>> callback) {
        android.location.Location here = lastFix(context);
        Drarivio.call("findLocations", callback, backend -> {
            List<Location> found = new ArrayList<>();
            for (Location location : backend.locations) found.add(Drarivio.copy(location));
            if (here != null) found.sort(Comparator.comparingDouble(location -> distance(here, location)));
            return found;
        });
    }

    public static void getLocation(long id, Callback<Location> callback) {
        Drarivio.call("getLocation " + id, callback, backend -> {
            for (Location location : backend.locations) {
                if (location.id == id) return Drarivio.copy(location);
            }
            throw Drarivio.fail(Status.StatusType.NOT_FOUND, "No location " + id);
        });
    }

    private static android.location.Location lastFix(Context context) {
        android.location.Location best = sFix;
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : manager.getProviders(true)) {
                android.location.Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (best == null || fix.getTime() > best.getTime())) best = fix;
            }
        } catch (RuntimeException e) {
            // no permission or no location service: no fix
        }
        return best;
    }

    private static float distance(android.location.Location here, Location location) {
        float[] result = new float[1];
        android.location.Location.distanceBetween(here.getLatitude(), here.getLongitude(), location.latitude, location.longitude, result);
        return result[0];
    }
}
