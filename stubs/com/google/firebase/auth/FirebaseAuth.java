// Stand-in for Firebase Authentication's com.google.firebase.auth.FirebaseAuth (a sign-in service,
// and the versions served need AndroidX; nothing leaves the machine). signInWithCredential reads
// the account from the Google ID token inside the credential, which in this stand-in has the form
// "<uid>:<email>":
//   "g-123:user@example.com" -> uid "g-123", email "user@example.com"
//   "g-123"                  -> uid "g-123", no email (null)
// The token comes from the "idToken" extra of the Google sign-in result Intent, which
// Auth.GoogleSignInApi only passes on when it is not empty. It returns a completed Task of the
// served Play services tasks (its listeners run on the main looper), and getCurrentUser() returns
// the new user from then on, until signOut().
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    /** The app only names this type; the stand-in never calls one. */
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String token = credential.idToken;
        int colon = token.indexOf(':');
        String uid = colon < 0 ? token : token.substring(0, colon);
        String email = colon < 0 ? null : token.substring(colon + 1);
        currentUser = new FirebaseUser(uid, email == null || email.isEmpty() ? null : email);
        return Tasks.<AuthResult>forResult(new AuthResult() {
        });
    }

    public void signOut() {
        currentUser = null;
    }

    /** No listener is ever added here. */
    public void removeAuthStateListener(AuthStateListener listener) {
    }
}
