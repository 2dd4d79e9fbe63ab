// Stand-in for the Facebook SDK: set-up, and the stand-in identity read from the JSON file named by
// system property facebook.identity (default stubs/facebook-identity.json).
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FacebookSdk {
    private static Context sContext;
    private static String sApplicationId;
    private static String sClientToken;

    public static void setApplicationId(String applicationId) {
        sApplicationId = applicationId;
    }

    public static void setClientToken(String clientToken) {
        sClientToken = clientToken;
    }

    public static void sdkInitialize(Context context) {
        sContext = context.getApplicationContext();
        AccessToken.load(prefs());
    }

    static SharedPreferences prefs() {
        return sContext == null ? null : sContext.getSharedPreferences("com.facebook.stand-in", Context.MODE_PRIVATE);
    }

    /** The stand-in identity: id, name, first_name, last_name, email, gender. */
    public static JSONObject identity() throws FacebookException {
        String path = System.getProperty("facebook.identity", "stubs/facebook-identity.json");
        try {
            return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new FacebookException("Facebook identity " + path + " unreadable: " + e);
        }
    }
}
