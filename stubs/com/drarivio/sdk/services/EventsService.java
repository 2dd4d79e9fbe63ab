// Stand-in for the maker's SDK: events from the backend.
package com.drarivio.sdk.services;

import com.drarivio.sdk.entities.Event;
import com.drarivio.sdk.entities.Status;

import java.util.ArrayList;
import java.util.List;

public class EventsService {
    /** The events of that type (null = any, case ignored). */
    public static void findEvents(String eventType, Callback<List<Event>> callback) {
        Drarivio.call("findEvents " + eventType, callback, backend -> {
            List<Event> found = new ArrayList<>();
            for (Event event : backend.events) {
                if (eventType == null || eventType.equalsIgnoreCase(event.eventType)) found.add(Drarivio.copy(event));
            }
            return found;
        });
    }

    public static void getEvent(long id, Callback<Event> callback) {
        Drarivio.call("getEvent " + id, callback, backend -> {
            for (Event event : backend.events) {
                if (event.id == id) return Drarivio.copy(event);
            }
            throw Drarivio.fail(Status.StatusType.NOT_FOUND, "No event " + id);
        });
    }
}
