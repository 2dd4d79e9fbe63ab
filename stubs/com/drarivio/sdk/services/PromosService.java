// Stand-in for the maker's SDK: the promos of a context.
package com.drarivio.sdk.services;

import com.drarivio.sdk.entities.Promos;

import java.util.ArrayList;
import java.util.List;

public class PromosService {
    public static void getPromos(String promoContext, Callback<List<Promos>> callback) {
        Drarivio.call("getPromos " + promoContext, callback, backend -> {
            List<Promos> promos = new ArrayList<>();
            for (Promos promo : backend.promos) {
                if (promo.context == null || promo.context.equalsIgnoreCase(promoContext)) promos.add(Drarivio.copy(promo));
            }
            return promos;
        });
    }
}
