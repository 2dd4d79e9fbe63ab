package com.drarivio.android.ui.entities;

import android.content.Context;

import com.drarivio.sdk.entities.Product;

// Shell: keeping favourites is not written yet.
public class FavoriteProducts {

    public static FavoriteProducts getInstance(Context context) {
        return new FavoriteProducts();
    }

    public boolean contains(Product product) {
        return false;
    }

    public void add(Product product) {
    }

    public void remove(Product product) {
    }
}
