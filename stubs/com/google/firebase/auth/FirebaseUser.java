// Stand-in for Firebase Authentication's com.google.firebase.auth.FirebaseUser (a sign-in service,
// and the versions served need AndroidX). The signed-in account made by the FirebaseAuth stand-in
// from a credential.
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    /** The e-mail address, or null when the token carried none. */
    public String getEmail() {
        return email;
    }
}
