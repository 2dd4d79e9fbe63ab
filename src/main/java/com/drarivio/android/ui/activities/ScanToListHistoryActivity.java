/*
 * Keeps a per-order-type list of sent orders as Gson JSON in one SharedPreferences file, and shows
 * one type's list as a ListView. Other screens call saveOrder before sending an order and
 * markOrderComplete once it succeeds; getNumPending counts the unfinished ones. Each change loads
 * the whole list, edits it and stores it back, and the screen reloads from storage after every
 * resend so rows and mOrders stay in the same order.
 */
package com.drarivio.android.ui.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.ScanToListService;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The orders sent from a scan-to-list screen, kept per order type in SharedPreferences. The screen
 * lists those of EXTRA_ORDER_TYPE; tapping a pending one (its send failed) sends it again.
 */
public class ScanToListHistoryActivity extends DrarivioBaseActivity {
    public static final String EXTRA_ORDER_TYPE = "EXTRA_ORDER_TYPE";
    private static final String PREFS_NAME = "ScanToListHistory";
    /**
     * Prefix of the preference key, so type "quote" is stored under "orders_quote" and a missing
     * type, made "", under "orders_".
     */
    private static final String KEY_ORDERS = "orders_";

    /**
     * Serialized by Gson from its field names, so renaming a field leaves already stored orders
     * without that value.
     */
    private static class SavedOrder {
        int id;
        long time;
        boolean complete;
        ScanToListService.Order order;
    }

    private String mOrderType;
    private ListView mList;
    private List<SavedOrder> mOrders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setPageName("Order History");
        super.onCreate(savedInstanceState);
        mOrderType = getIntent().getStringExtra(EXTRA_ORDER_TYPE);
        if (mOrderType == null)
            mOrderType = "";
        mList = new ListView(this);
        setContentView(mList);
        // Row positions match mOrders because showOrders builds both from the same list in the
        // same order.
        mList.setOnItemClickListener((parent, view, position, id) -> resend(mOrders.get(position)));
        showOrders();
    }

    private void showOrders() {
        mOrders = load(mOrderType, this);
        List<String> rows = new ArrayList<>();
        for (SavedOrder saved : mOrders) {
            // For example "<date time> - 3 item(s) - Pending".
            rows.add(DateFormat.getDateTimeInstance().format(new Date(saved.time)) + " - "
                    + saved.order.products.size() + " item(s) - " + (saved.complete ? "Sent" : "Pending"));
        }
        mList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    private void resend(final SavedOrder saved) {
        // Sent orders are only shown; tapping them does nothing.
        if (saved.complete)
            return;
        final ProgressDialog progress = ProgressDialog.show(this, "Please wait...", "Sending order...", true);
        ScanToListService.SendOrder(saved.order, null, this, new Callback<String>() {
            @Override
            public void onSuccess(String result) {
                progress.dismiss();
                // Marks the stored copy by id, then the list is reloaded to show it as Sent.
                markOrderComplete(saved.id, mOrderType, ScanToListHistoryActivity.this);
                showOrders();
            }

            @Override
            public void onFailure(Throwable t) {
                progress.dismiss();
                new AlertDialog.Builder(ScanToListHistoryActivity.this)
                        .setTitle("Error")
                        .setMessage("Problem submitting order: " + t.getLocalizedMessage() + ".")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    /** Keeps the order as pending; returns its id for markOrderComplete. */
    public static int saveOrder(ScanToListService.Order order, String orderType, Context context) {
        List<SavedOrder> orders = load(orderType, context);
        SavedOrder saved = new SavedOrder();
        // Ids follow the last stored order: with ids 1, 2, 3 the next is 4, and the first one
        // saved gets 1.
        saved.id = orders.isEmpty() ? 1 : orders.get(orders.size() - 1).id + 1;
        saved.time = System.currentTimeMillis();
        saved.order = order;
        orders.add(saved);
        store(orders, orderType, context);
        return saved.id;
    }

    public static void markOrderComplete(int orderId, String orderType, Context context) {
        List<SavedOrder> orders = load(orderType, context);
        for (SavedOrder saved : orders) {
            // With no match the list is unchanged, but it is still written back.
            if (saved.id == orderId)
                saved.complete = true;
        }
        store(orders, orderType, context);
    }

    /**
     * -1: no order was ever saved for this order type.
     */
    public static int getNumPending(String orderType, Context context) {
        // A key that holds an empty list gives 0, not -1.
        if (!prefs(context).contains(KEY_ORDERS + orderType))
            return -1;
        int pending = 0;
        for (SavedOrder saved : load(orderType, context)) {
            if (!saved.complete)
                pending++;
        }
        return pending;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static List<SavedOrder> load(String orderType, Context context) {
        // A missing key reads as "[]", so an unknown type loads an empty list.
        String json = prefs(context).getString(KEY_ORDERS + orderType, "[]");
        return Drarivio.getGson().fromJson(json, new TypeToken<List<SavedOrder>>() {}.getType());
    }

    private static void store(List<SavedOrder> orders, String orderType, Context context) {
        // apply writes in the background; the in-memory preferences already hold the new value for
        // the next load.
        prefs(context).edit().putString(KEY_ORDERS + orderType, Drarivio.getGson().toJson(orders)).apply();
    }
}
