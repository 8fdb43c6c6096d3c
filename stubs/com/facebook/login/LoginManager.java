// Stand-in for the Facebook login SDK (a sign-in service whose dependencies do not resolve here). It
// opens a sign-in screen for a result and hands the screen's answer to the registered callback; it
// signs no one in itself. See README.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    private static final int REQUEST_CODE_LOGIN = 0x4c47;
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** Cancelled gives onCancel, OK gives onSuccess, any other result onError. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Registry) callbackManager).register(REQUEST_CODE_LOGIN, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (resultCode == Activity.RESULT_OK) {
                // Unlike the SDK, which reads a token from the result data and reports an error
                // without one, any OK result counts as success here.
                callback.onSuccess(new LoginResult());
            } else {
                callback.onError(new FacebookException("sign-in failed with result " + resultCode));
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent signIn = new Intent("com.facebook.login.SIGN_IN")
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(signIn, REQUEST_CODE_LOGIN);
    }
}
