// Stand-in for the maker's SDK: a media item (kiosk tile, image, document) as the backend lists it.
package com.drarivio.sdk.entities;

import java.util.List;
import java.util.Map;

public class Media {
    public long id;
    public long parentId;
    public String name;
    public String type;
    public String category;
    public String url;
    public String imageUrl;
    public String mimeType;
    public Map<String, String> attributes;
    /** none = shown everywhere */
    public List<Long> locationIds;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getAttribute(String key) {
        return attributes == null ? null : attributes.get(key);
    }
}
