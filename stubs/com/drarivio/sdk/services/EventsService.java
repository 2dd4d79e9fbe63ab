// Stand-in for the maker's SDK: events from the backend.
package com.drarivio.sdk.services;

import com.drarivio.sdk.entities.Event;
import com.drarivio.sdk.entities.Status;

public class EventsService {
    public static void getEvent(long id, Callback<Event> callback) {
        Drarivio.call("getEvent " + id, callback, backend -> {
            for (Event event : backend.events) {
                if (event.id == id) return Drarivio.copy(event);
            }
            throw Drarivio.fail(Status.StatusType.NOT_FOUND, "No event " + id);
        });
    }
}
