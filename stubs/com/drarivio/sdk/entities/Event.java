// Stand-in for the maker's SDK: an event as the backend lists it.
package com.drarivio.sdk.entities;

import java.util.Date;

public class Event extends Entity {
    public static final Creator<Event> CREATOR = creator(Event.class);

    public long id;
    public String name;
    public String description;
    public String eventType;
    public String locationName;
    public Date startDate;
    public Date endDate;
    public Media image;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getLocationName() {
        return locationName;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
