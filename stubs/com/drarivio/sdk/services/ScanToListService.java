// Stand-in for the maker's SDK: sends scan-to-list orders (recorded in ORDERS) and answers an order id.
package com.drarivio.sdk.services;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScanToListService {
    /** Every order the server received, in order; emptied by Drarivio.setApiKey. */
    public static final List<Order> ORDERS = new ArrayList<>();

    public static class Order {
        public String email;
        public Map<String, String> userInfo;
        public Map<String, String> customFields;
        public List<Product> products;
        public String notes;
        public boolean jsonProductName;
        public Map<String, String> extraFields;

        public Order(String email, Map<String, String> userInfo, Map<String, String> customFields, List<Product> products,
                     String notes, boolean jsonProductName, Map<String, String> extraFields) {
            this.email = email;
            this.userInfo = userInfo;
            this.customFields = customFields;
            this.products = products;
            this.notes = notes;
            this.jsonProductName = jsonProductName;
            this.extraFields = extraFields;
        }

        public static class Product {
            public String name;
            public int quantity;
            public String note;
            public String photo;
            public String sku;
            public Integer maxQuantity;
            public List<String> photos;

            public Product(String name, int quantity, String note, String photo, String sku, Integer maxQuantity, List<String> photos) {
                this.name = name;
                this.quantity = quantity;
                this.note = note;
                this.photo = photo;
                this.sku = sku;
                this.maxQuantity = maxQuantity;
                this.photos = photos;
            }
        }
    }

    /** Records the order; answers its id ("order-1", "order-2", ...). */
    public static void SendOrder(Order order, String subject, Context context, Callback<String> callback) {
        Drarivio.call("SendOrder", callback, backend -> {
            ORDERS.add(Drarivio.copy(order));
            return "order-" + ORDERS.size();
        });
    }
}
