// Stand-in for the maker's SDK: deals, their share text and their redemption (recorded in REDEEMED).
package com.drarivio.sdk.services;

import com.drarivio.sdk.entities.Deal;
import com.drarivio.sdk.entities.Status;

import java.util.ArrayList;
import java.util.List;

public class DealsService {
    /** Every redemption the server received, as "username:dealId" (rewards too); emptied by Drarivio.setApiKey. */
    public static final List<String> REDEEMED = new ArrayList<>();

    public static void getDeal(long id, Callback<Deal> callback) {
        Drarivio.call("getDeal " + id, callback, backend -> backend.deal(id));
    }

    /** The given page (from 1) of the backend's deals, pageSize a page; empty past the last one. */
    public static void findDeals(int page, int pageSize, Callback<List<Deal>> callback) {
        Drarivio.call("findDeals " + page, callback, backend -> {
            List<Deal> found = new ArrayList<>();
            for (int i = (page - 1) * pageSize; i < Math.min(page * pageSize, backend.deals.size()); i++) {
                found.add(Drarivio.copy(backend.deals.get(i)));
            }
            return found;
        });
    }

    public static void getDealMessage(Deal deal, Callback<String> callback) {
        Drarivio.call("getDealMessage " + deal.id, callback, backend -> {
            String text = backend.deal(deal.id).shareText;
            if (text == null) throw Drarivio.fail(Status.StatusType.NOT_FOUND, "No share text for deal " + deal.id);
            return text;
        });
    }

    public static void redeemDeal(Deal deal, Callback<Void> callback) {
        Drarivio.call("redeemDeal " + deal.id, callback, backend -> {
            backend.deal(deal.id);
            REDEEMED.add(Drarivio.getUsername() + ":" + deal.id);
            return null;
        });
    }
}
