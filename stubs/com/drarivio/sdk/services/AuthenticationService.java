// Stand-in for the maker's SDK: signs in the app (and the current user, if any) under the client code.
package com.drarivio.sdk.services;

public class AuthenticationService {
    /** Supplies the token of a social sign-in (null when there is none). */
    public interface SocialTokenHandler {
        String getToken(Drarivio.SocialType socialType);
    }

    private static SocialTokenHandler sSocialTokenHandler;

    public static void setSocialTokenHandler(SocialTokenHandler handler) {
        sSocialTokenHandler = handler;
    }

    static String socialToken(Drarivio.SocialType socialType) {
        return sSocialTokenHandler == null ? null : sSocialTokenHandler.getToken(socialType);
    }

    /** Checks the client code and the current credentials and issues a token (see Drarivio.getToken). */
    public static void authenticate(boolean userRequired, Callback<Void> callback) {
        Drarivio.call("authenticate", callback, backend -> {
            Drarivio.signIn(backend, userRequired);
            return null;
        });
    }
}
