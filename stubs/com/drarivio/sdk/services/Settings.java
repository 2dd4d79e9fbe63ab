// Stand-in for the maker's SDK: the app settings the server hands out (a plain key/value map).
package com.drarivio.sdk.services;

import java.util.Map;

public class Settings {
    private final Map<String, String> mValues;

    Settings(Map<String, String> values) {
        mValues = values;
    }

    public boolean hasKey(String key) {
        return mValues.containsKey(key);
    }

    public String getString(String key, String defaultValue) {
        String value = mValues.get(key);
        return value != null ? value : defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = mValues.get(key);
        return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        return (int) getDouble(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return (long) getDouble(key, defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
        return (float) getDouble(key, defaultValue);
    }

    private double getDouble(String key, double defaultValue) {
        try {
            return Double.parseDouble(mValues.get(key).trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}
