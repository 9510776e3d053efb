// Stand-in for Firebase Authentication's com.google.firebase.auth.GoogleAuthProvider (a sign-in
// service, and the versions served need AndroidX). Wraps a Google ID token in a credential; the
// access token is not used.
package com.google.firebase.auth;

public class GoogleAuthProvider {

    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
