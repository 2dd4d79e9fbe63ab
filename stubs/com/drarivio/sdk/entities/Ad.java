// Stand-in for the maker's SDK: an ad (banner or sponsor) for a screen context.
package com.drarivio.sdk.entities;

public class Ad {
    public long id;
    /** the screen it is for; null = any */
    public String context;
    public String type;
    public Media image;
    public String clickToUrl;
    public String clickToCall;

    public long getId() {
        return id;
    }

    public Media getImage() {
        return image;
    }

    public String getClickToUrl() {
        return clickToUrl;
    }

    public String getClickToCall() {
        return clickToCall;
    }
}
