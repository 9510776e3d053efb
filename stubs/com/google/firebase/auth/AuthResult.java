// Stand-in for Firebase Authentication's com.google.firebase.auth.AuthResult (a sign-in service,
// and the versions served need AndroidX). What FirebaseAuth.signInWithCredential completes with;
// the app reads the user from FirebaseAuth.getCurrentUser() instead.
package com.google.firebase.auth;

public interface AuthResult {
}
