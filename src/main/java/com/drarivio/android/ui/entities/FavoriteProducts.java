/*
 * Favourites are stored as a string set of product ids under the "ids" key. Each add or remove
 * reads a copy of that set, edits it and writes the whole set back with apply(), so the change is
 * saved asynchronously.
 */
package com.drarivio.android.ui.entities;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarivio.sdk.entities.Product;

import java.util.HashSet;
import java.util.Set;

/**
 * The user's favourite products, kept in SharedPreferences by product id.
 */
public class FavoriteProducts {

    private final SharedPreferences mPreferences;

    private FavoriteProducts(Context context) {
        mPreferences = context.getSharedPreferences("favorite_products", Context.MODE_PRIVATE);
    }

    public static FavoriteProducts getInstance(Context context) {
        // Every call builds a new wrapper over the application context, so instances cache nothing
        // and all of them read the same "favorite_products" file.
        return new FavoriteProducts(context.getApplicationContext());
    }

    public boolean contains(Product product) {
        return ids().contains(Long.toString(product.getId()));
    }

    public void add(Product product) {
        Set<String> ids = ids();
        ids.add(Long.toString(product.getId()));
        mPreferences.edit().putStringSet("ids", ids).apply();
    }

    public void remove(Product product) {
        Set<String> ids = ids();
        ids.remove(Long.toString(product.getId()));
        mPreferences.edit().putStringSet("ids", ids).apply();
    }

    /** A copy: the set SharedPreferences hands out must not be changed. */
    private Set<String> ids() {
        return new HashSet<>(mPreferences.getStringSet("ids", new HashSet<String>()));
    }
}
