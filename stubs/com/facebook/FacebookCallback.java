// Stand-in for the Facebook login SDK (a sign-in service whose dependencies do not resolve here); see README.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
