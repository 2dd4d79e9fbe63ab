// Stand-in for the Facebook SDK: the Facebook sign-in button. A click signs in the stand-in identity,
// makes its token current and tells the registered callback.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;

import java.util.UUID;

public class LoginButton extends Button {
    private FacebookCallback<LoginResult> mCallback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setText("Continue with Facebook");
        setOnClickListener(v -> signIn());
    }

    /**
     * This stub ignores callbackManager; the Facebook SDK registers with it and reports sign-in
     * after its login activity returns, not on the click.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    private void signIn() {
        AccessToken token;
        try {
            token = new AccessToken(UUID.randomUUID().toString(), FacebookSdk.identity().optString("id"));
        } catch (FacebookException e) {
            if (mCallback != null) mCallback.onError(e);
            return;
        }
        AccessToken.setCurrentAccessToken(token);
        if (mCallback != null) mCallback.onSuccess(new LoginResult());
    }
}
