// Stand-in for the Facebook SDK: a Graph request; a GET of the signed-in user's id answers the stand-in
// identity's profile, anything else an empty object; an unreadable identity fails the request, which
// then answers no JSON. Answers come later on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken mToken;
    private final String mGraphPath;
    private final Callback mCallback;

    public GraphRequest(AccessToken token, String graphPath, Bundle parameters, HttpMethod method, Callback callback) {
        mToken = token;
        mGraphPath = graphPath;
        mCallback = callback;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject profile = new JSONObject();
            try {
                JSONObject identity = FacebookSdk.identity();
                if (mToken != null && identity.optString("id").equals(mToken.getUserId()) && mToken.getUserId().equals(mGraphPath)) {
                    profile = identity;
                }
            } catch (FacebookException e) {
                profile = null;
            }
            if (mCallback != null) mCallback.onCompleted(new GraphResponse(profile));
        });
    }
}
