// Stand-in for Firebase Authentication's com.google.firebase.auth.AuthCredential (a sign-in
// service, and the versions served need AndroidX). Holds the Google ID token handed to
// GoogleAuthProvider.getCredential.
package com.google.firebase.auth;

public class AuthCredential {

    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
