// Stand-in for the Facebook login SDK (a sign-in service whose dependencies do not resolve here); see README.
package com.facebook.login;

/** A sign-in that the sign-in screen reported as done. */
public class LoginResult {
    /**
     * Unlike the SDK's LoginResult, this one carries no access token or permissions.
     */
    LoginResult() {
    }
}
