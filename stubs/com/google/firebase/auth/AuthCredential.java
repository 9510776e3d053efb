// Stand-in for Firebase Authentication's com.google.firebase.auth.AuthCredential (not served by
// any registry). Holds the Google ID token handed to GoogleAuthProvider.getCredential.
package com.google.firebase.auth;

public class AuthCredential {

    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
