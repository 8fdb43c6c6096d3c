// Stand-in for the Facebook login SDK (a sign-in service whose dependencies do not resolve here); see README.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
