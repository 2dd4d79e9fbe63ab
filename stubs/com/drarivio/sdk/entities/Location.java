// Stand-in for the maker's SDK: a company location with its geofence and beacon flags.
package com.drarivio.sdk.entities;

public class Location extends Entity {
    public static final Creator<Location> CREATOR = creator(Location.class);

    public long id;
    public String name;
    public String address;
    public String locationType;
    public double latitude;
    public double longitude;
    public float radius;
    public boolean geoNotificationEnabled;
    public boolean beaconNotificationEnabled;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isGeoNotificationEnabled() {
        return geoNotificationEnabled;
    }

    public boolean isBeaconNotificationEnabled() {
        return beaconNotificationEnabled;
    }

    public String getAddress() {
        return address;
    }

    public String getLocationType() {
        return locationType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }
}
