// Stand-in for the Facebook SDK's com.facebook.AccessToken (the served SDK signs in only through
// Facebook's app or pages). Unlike the real token it is made from the login result Intent a test
// hands in and carries that account's id and e-mail ("id" / "email" extras), which
// GraphRequest.newMeRequest answers with.
package com.facebook;

public final class AccessToken {

    final String userId;
    final String email;

    public AccessToken(String userId, String email) {
        this.userId = userId;
        this.email = email;
    }
}
