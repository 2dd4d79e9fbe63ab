package com.drarivio.android.ui.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a tile or ad does when tapped: a name and the attributes of its openAction text, written as
 * {@code key,value;key,value} pairs (e.g. {@code serviceName,getLocations;id,12}). A value runs from
 * the first comma to the next ';', so it may itself hold commas.
 */
public class OpenAction implements Parcelable {

    private final String mName;
    private final Map<String, String> mAttributes = new LinkedHashMap<>();

    public OpenAction(String name, String openAction) {
        mName = name == null ? "" : name;
        if (openAction == null) {
            return;
        }
        for (String pair : openAction.split(";")) {
            int comma = pair.indexOf(',');
            // Keys and values are trimmed; a key without a comma is present with an empty value.
            String key = (comma < 0 ? pair : pair.substring(0, comma)).trim();
            if (!key.isEmpty()) {
                mAttributes.put(key, comma < 0 ? "" : pair.substring(comma + 1).trim());
            }
        }
    }

    /**
     * An action that only opens the given URI.
     */
    public static OpenAction fromUri(URI uri) {
        OpenAction action = new OpenAction(null, null);
        action.mAttributes.put("url", uri.toString());
        return action;
    }

    /** The action's name, "" when none. */
    public String getName() {
        return mName;
    }

    /** The {@code action} attribute, "" when absent. */
    public String getAction() {
        return hasAttribute("action") ? getAttribute("action") : "";
    }

    /** The {@code serviceName} attribute, "" when absent. */
    public String getServiceName() {
        return hasAttribute("serviceName") ? getAttribute("serviceName") : "";
    }

    /** The {@code url} attribute, null when absent. */
    public String getUrl() {
        return getAttribute("url");
    }

    /** The attribute's value, null when absent. */
    public String getAttribute(String key) {
        return mAttributes.get(key);
    }

    public boolean hasAttribute(String key) {
        return mAttributes.containsKey(key);
    }

    public boolean getBooleanAttribute(String key, boolean defaultValue) {
        return hasAttribute(key) ? Boolean.parseBoolean(getAttribute(key)) : defaultValue;
    }

    /** The attribute as a number; the default when absent or not a number. */
    public int getIntAttribute(String key, int defaultValue) {
        try {
            return hasAttribute(key) ? Integer.parseInt(getAttribute(key)) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Whether any attribute value contains the given tag, e.g. {@code ${attr5}}.
     */
    public boolean references(String tag) {
        for (String value : mAttributes.values()) {
            if (value.contains(tag)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeStringArray(mAttributes.keySet().toArray(new String[0]));
        dest.writeStringArray(mAttributes.values().toArray(new String[0]));
    }

    public static final Creator<OpenAction> CREATOR = new Creator<OpenAction>() {
        @Override
        public OpenAction createFromParcel(Parcel source) {
            OpenAction action = new OpenAction(source.readString(), null);
            String[] keys = source.createStringArray();
            String[] values = source.createStringArray();
            for (int i = 0; i < keys.length; i++) {
                action.mAttributes.put(keys[i], values[i]);
            }
            return action;
        }

        @Override
        public OpenAction[] newArray(int size) {
            return new OpenAction[size];
        }
    };
}
