// Stand-in for Firebase Authentication's com.google.firebase.auth.AuthResult (not served by any
// registry). What FirebaseAuth.signInWithCredential completes with.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
