// Stand-in for the maker's SDK: the product catalog (documents with their media) from the backend.
package com.drarivio.sdk.services;

import com.drarivio.sdk.entities.Product;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProductsService {
    /**
     * The products whose type is one of productTypes and whose title or description holds every
     * word of filters (both comma separated, null = any, case ignored).
     */
    public static void findProducts(String filters, String productTypes, Callback<List<Product>> callback) {
        Drarivio.call("findProducts " + filters + "/" + productTypes, callback, backend -> {
            List<Product> found = new ArrayList<>();
            for (Product product : backend.products) {
                String text = (product.title + " " + product.description).toLowerCase();
                boolean matches = productTypes == null || Arrays.asList(productTypes.toLowerCase().split("\\s*,\\s*")).contains(String.valueOf(product.productType).toLowerCase());
                for (String word : filters == null ? new String[0] : filters.toLowerCase().split("\\s*,\\s*")) {
                    matches &= text.contains(word);
                }
                if (matches) found.add(Drarivio.copy(product));
            }
            return found;
        });
    }
}
