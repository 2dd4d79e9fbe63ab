// Stand-in for the maker's SDK: configuration, the current user, and the in-process "network" of every
// service call; the server is the backend document named by system property drarivio.backend.
package com.drarivio.sdk.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.drarivio.sdk.entities.Status;
import com.drarivio.sdk.entities.User;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;

public class Drarivio {
    public enum SocialType { NONE, FACEBOOK }

    public static class Token {
        private final String mToken;

        Token(String token) {
            mToken = token;
        }

        public String getToken() {
            return mToken;
        }
    }

    interface Work<T> {
        T run(Backend backend) throws Exception;
    }

    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

    private static Context sContext;
    private static Backend sBackend;
    private static String sBackendPath;
    private static String sApiKey;
    private static boolean sTesting;
    private static boolean sLogging;
    private static String sClientCode;
    private static String sUsername;
    private static String sPassword;
    private static SocialType sSocialType = SocialType.NONE;
    private static User sUser;
    private static Token sToken;
    private static Settings sSettings = new Settings(new HashMap<String, String>());

    /** Keeps the context and (re)reads the backend document, starting from a clean state. */
    public static void setApiKey(String apiKey, Context context) {
        sApiKey = apiKey;
        sContext = context;
        sSettings = new Settings(new HashMap<String, String>());
        sToken = null;
        LocationsService.reset();
        MetricsService.SENT.clear();
        DeviceService.CALLS.clear();
        DealsService.REDEEMED.clear();
        ScanToListService.ORDERS.clear();
        UsersService.RESETS.clear();

        SharedPreferences prefs = prefs(context);
        sUsername = prefs.getString("username", null);
        sPassword = prefs.getString("password", null);
        sSocialType = SocialType.valueOf(prefs.getString("socialType", SocialType.NONE.name()));
        sClientCode = prefs.getString("clientCode", null);
        sUser = GSON.fromJson(prefs.getString("user", "null"), User.class);

        sBackendPath = System.getProperty("drarivio.backend", "stubs/backend.json");
        try (Reader reader = new InputStreamReader(new FileInputStream(sBackendPath), StandardCharsets.UTF_8)) {
            sBackend = GSON.fromJson(reader, Backend.class);
        } catch (Exception e) {
            sBackend = null;
        }
    }

    public static void setTesting(boolean testing) {
        sTesting = testing;
    }

    public static void setLogging(boolean logging) {
        sLogging = logging;
    }

    public static String getClientCode() {
        return sClientCode;
    }

    public static void setClientCode(String clientCode) {
        sClientCode = clientCode;
        prefs(sContext).edit().putString("clientCode", clientCode).apply();
    }

    /** Sets the credentials later calls use; remembered ones survive a restart. */
    public static void setUser(String username, String password, SocialType socialType, boolean remember) {
        if (!username.equals(sUsername)) sUser = null;
        sUsername = username;
        sPassword = password;
        sSocialType = socialType;
        sToken = null;
        save(remember);
    }

    public static String getUsername() {
        return sUsername;
    }

    public static User getUser() {
        return sUser;
    }

    public static Token getToken() {
        return sToken;
    }

    public static void clearUser() {
        sUsername = null;
        sPassword = null;
        sSocialType = SocialType.NONE;
        sUser = null;
        sToken = null;
        save(false);
    }

    public static Settings getSettings() {
        return sSettings;
    }

    public static Gson getGson() {
        return GSON;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("drarivio_sdk", Context.MODE_PRIVATE);
    }

    private static void save(boolean remember) {
        SharedPreferences.Editor editor = prefs(sContext).edit().remove("username").remove("password").remove("socialType").remove("user");
        if (remember) {
            editor.putString("username", sUsername).putString("password", sPassword).putString("socialType", sSocialType.name());
            if (sUser != null) editor.putString("user", GSON.toJson(sUser));
        }
        editor.apply();
    }

    static void setSettings(Settings settings) {
        sSettings = settings;
    }

    static String apiKey() {
        return sApiKey;
    }

    static String anonymousUserId(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains("anonymousUserId")) {
            prefs.edit().putString("anonymousUserId", "anon-" + UUID.randomUUID()).apply();
        }
        return prefs.getString("anonymousUserId", null);
    }

    /**
     * Checks the client code and the current credentials and issues a token. Without a current
     * user it signs in the app alone, unless a user is required.
     */
    static User signIn(Backend backend, boolean userRequired) throws StatusCodeException {
        if (sClientCode != null && !sClientCode.isEmpty() && !backend.clientCodes.containsKey(sClientCode)) {
            throw fail(Status.StatusType.INVALID_USER, "Unknown client code " + sClientCode);
        }
        User user = null;
        if (sUsername != null) {
            user = backend.findUser(sUsername);
            if (sSocialType != SocialType.NONE) {
                String socialToken = AuthenticationService.socialToken(sSocialType);
                if (socialToken == null) throw fail(Status.StatusType.INVALID_USER, "No " + sSocialType + " sign-in");
                if (user == null) throw fail(Status.StatusType.INVALID_USER, "Unknown user " + sUsername);
            } else if (user == null || user.password == null || !user.password.equals(sPassword)) {
                throw fail(Status.StatusType.INVALID_USER, "Wrong username or password");
            }
        } else if (userRequired) {
            throw fail(Status.StatusType.INVALID_USER, "No user signed in");
        }
        String token = UUID.randomUUID().toString();
        backend.tokens.put(token, sUsername == null ? "" : sUsername);
        sToken = new Token(token);
        return user;
    }

    /** Makes the fetched user the current one (and remembers it when its credentials are). */
    static void setCurrentUser(User user) {
        sUser = user;
        save(prefs(sContext).contains("username"));
    }

    static StatusCodeException fail(Status.StatusType type, String message) {
        return new StatusCodeException(new Status(type, message));
    }

    @SuppressWarnings("unchecked")
    static <T> T copy(T entity) {
        return (T) GSON.fromJson(GSON.toJson(entity), entity.getClass());
    }

    /** Runs a server call later on the main looper and hands its answer to the callback (if any). */
    static <T> void call(String name, Callback<T> callback, Work<T> work) {
        if (sLogging) Log.d("Drarivio", name);
        new Handler(Looper.getMainLooper()).post(() -> {
            T result;
            try {
                if (sBackend == null) throw new UnknownHostException("Backend " + sBackendPath + " unreachable");
                result = work.run(sBackend);
            } catch (Exception e) {
                if (callback != null) callback.onFailure(e);
                return;
            }
            if (callback != null) callback.onSuccess(result);
        });
    }

    static <T> void deliver(Callback<T> callback, T result, Throwable error) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) callback.onFailure(error);
            else callback.onSuccess(result);
        });
    }
}
