// Stand-in for the Facebook SDK: the signed-in Facebook session (kept across restarts like the real one).
package com.facebook;

import android.content.SharedPreferences;

/**
 * Unlike the Facebook SDK's token, this one has no expiry, permissions or application id, so a
 * restored token never lapses.
 */
public class AccessToken {
    private static AccessToken sCurrent;

    private final String mToken;
    private final String mUserId;

    public AccessToken(String token, String userId) {
        mToken = token;
        mUserId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        sCurrent = token;
        SharedPreferences prefs = FacebookSdk.prefs();
        if (prefs == null) return;
        if (token == null) {
            prefs.edit().remove("token").remove("userId").apply();
        } else {
            prefs.edit().putString("token", token.mToken).putString("userId", token.mUserId).apply();
        }
    }

    /** Restores the session saved by setCurrentAccessToken. */
    static void load(SharedPreferences prefs) {
        sCurrent = prefs.contains("token") ? new AccessToken(prefs.getString("token", null), prefs.getString("userId", null)) : null;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }
}
