// Stand-in for the Facebook SDK's com.facebook.FacebookException (the served SDK signs in only
// through Facebook's app or pages).
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
