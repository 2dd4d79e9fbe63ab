// Stand-in for the maker's SDK: loads the settings for the api key and client code.
package com.drarivio.sdk.services;

import com.drarivio.sdk.entities.Status;

import java.util.HashMap;
import java.util.Map;

public class SettingsService {
    /** The backend's settings with the current client code's overrides on top; an unknown api key fails. */
    public static void loadSettings(Callback<Void> callback) {
        Drarivio.call("loadSettings", callback, backend -> {
            if (!backend.apiKeys.contains(Drarivio.apiKey())) {
                throw Drarivio.fail(Status.StatusType.INVALID_API_KEY, "Unknown api key " + Drarivio.apiKey());
            }
            Map<String, String> values = new HashMap<>(backend.settings);
            Map<String, String> overrides = backend.clientCodes.get(String.valueOf(Drarivio.getClientCode()));
            if (overrides != null) values.putAll(overrides);
            Drarivio.setSettings(new Settings(values));
            return null;
        });
    }
}
