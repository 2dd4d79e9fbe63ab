// Stand-in for the maker's SDK: a map written as "Name,30,Other,70" (key, value, key, value...).
package com.drarivio.sdk.entities;

import java.util.LinkedHashMap;
import java.util.Map;

public class DrarivioMap {
    private final Map<String, String> mMap = new LinkedHashMap<>();

    public DrarivioMap(String pairs) {
        String[] parts = pairs.split(",");
        for (int i = 0; i + 1 < parts.length; i += 2) {
            mMap.put(parts[i].trim(), parts[i + 1].trim());
        }
    }

    public Map<String, String> map() {
        return mMap;
    }

    public int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(mMap.get(key));
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}
