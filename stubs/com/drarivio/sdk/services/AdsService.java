// Stand-in for the maker's SDK: ads by context and type, served in turn.
package com.drarivio.sdk.services;

import com.drarivio.sdk.entities.Ad;
import com.drarivio.sdk.entities.Status;

import java.util.ArrayList;
import java.util.List;

public class AdsService {
    public enum Type { AD_BANNER, AD_SPONSOR }

    /** The next ad of that type for that context (an ad without a context fits any); fails when there is none. */
    public static void getAd(String adContext, Type type, Callback<Ad> callback) {
        Drarivio.call("getAd " + adContext, callback, backend -> {
            List<Ad> fitting = new ArrayList<>();
            for (Ad ad : backend.ads) {
                if (type.name().equalsIgnoreCase(ad.type) && (ad.context == null || ad.context.equalsIgnoreCase(adContext))) {
                    fitting.add(ad);
                }
            }
            if (fitting.isEmpty()) throw Drarivio.fail(Status.StatusType.NOT_FOUND, "No " + type + " ad for " + adContext);
            return Drarivio.copy(fitting.get(backend.adTurn++ % fitting.size()));
        });
    }
}
