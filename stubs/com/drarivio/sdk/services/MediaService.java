// Stand-in for the maker's SDK: media (kiosk tiles, logos, documents) from the backend.
package com.drarivio.sdk.services;

import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.entities.Media;

import java.util.ArrayList;
import java.util.List;

public class MediaService {
    /** Top-level media of that name, type and category; null matches any, case is ignored. */
    public static void findAll(String name, String type, String category, Callback<List<Media>> callback) {
        find(name, type, category, null, callback);
    }

    /** As findAll, leaving out media targeted at other locations only. */
    public static void findAllForLocation(String name, String type, String category, Location location, Callback<List<Media>> callback) {
        find(name, type, category, location, callback);
    }

    public static void getFromParent(long parentId, Callback<List<Media>> callback) {
        Drarivio.call("getFromParent " + parentId, callback, backend -> {
            List<Media> found = new ArrayList<>();
            for (Media media : backend.media) {
                if (media.parentId == parentId) found.add(Drarivio.copy(media));
            }
            return found;
        });
    }

    private static void find(String name, String type, String category, Location location, Callback<List<Media>> callback) {
        Drarivio.call("findMedia " + name + "/" + type + "/" + category, callback, backend -> {
            List<Media> found = new ArrayList<>();
            for (Media media : backend.media) {
                boolean targeted = media.locationIds != null && !media.locationIds.isEmpty();
                if (media.parentId == 0 && like(name, media.name) && like(type, media.type) && like(category, media.category)
                        && (location == null || !targeted || media.locationIds.contains(location.id))) {
                    found.add(Drarivio.copy(media));
                }
            }
            return found;
        });
    }

    private static boolean like(String wanted, String value) {
        return wanted == null || wanted.equalsIgnoreCase(value);
    }
}
