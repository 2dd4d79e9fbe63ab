// Stand-in for the maker's SDK: a product (catalog document) with its media.
package com.drarivio.sdk.entities;

import java.util.Date;

public class Product extends Entity {
    public static final Creator<Product> CREATOR = creator(Product.class);

    public long id;
    public String title;
    public String description;
    public String productType;
    public Date introDate;
    public Date revDate;
    public boolean emailable;
    public Media media;

    public long getId() {
        return id;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Date getIntroDate() {
        return introDate;
    }

    public Date getRevDate() {
        return revDate;
    }

    public boolean isEmailable() {
        return emailable;
    }

    public Media getMedia() {
        return media;
    }
}
