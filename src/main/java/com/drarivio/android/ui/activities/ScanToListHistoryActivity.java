package com.drarivio.android.ui.activities;

import android.content.Context;

import com.drarivio.sdk.services.ScanToListService;

// Shell: the order history is not written yet; nothing is kept.
public class ScanToListHistoryActivity extends DrarivioBaseActivity {

    public static int saveOrder(ScanToListService.Order order, String orderType, Context context) {
        return 0;
    }

    public static void markOrderComplete(int orderId, String orderType, Context context) {
    }

    /**
     * -1: no order was ever saved for this order type.
     */
    public static int getNumPending(String orderType, Context context) {
        return -1;
    }
}
