// Stand-in for Firebase Authentication's com.google.firebase.auth.FirebaseAuth (not served by any
// registry; nothing leaves the machine). signInWithCredential reads the account from the Google
// ID token inside the credential, which in this stand-in has the form "<uid>:<email>":
//   "g-123:user@example.com" -> uid "g-123", email "user@example.com"
//   "g-123"                  -> uid "g-123", no email (null)
// An empty token (or an empty uid) fails the task with an exception. The token comes from the
// "idToken" extra of the Google sign-in result Intent (see Auth.GoogleSignInApi). The task
// completes on the main looper, and getCurrentUser() returns the new user from then on, until
// signOut().
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        final String token = credential != null ? credential.idToken : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token == null || token.isEmpty()) {
                    source.setException(new IllegalArgumentException("The credential has no ID token"));
                    return;
                }
                int colon = token.indexOf(':');
                String uid = colon < 0 ? token : token.substring(0, colon);
                String email = colon < 0 ? null : token.substring(colon + 1);
                if (uid.isEmpty()) {
                    source.setException(new IllegalArgumentException("The ID token names no user"));
                    return;
                }
                final FirebaseUser user = new FirebaseUser(uid, email == null || email.isEmpty() ? null : email);
                setCurrentUser(user);
                source.setResult(new AuthResult() {
                    @Override
                    public FirebaseUser getUser() {
                        return user;
                    }
                });
            }
        });
        return source.getTask();
    }

    public void signOut() {
        setCurrentUser(null);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        synchronized (this) {
            listeners.remove(listener);
        }
    }

    private void setCurrentUser(FirebaseUser user) {
        List<AuthStateListener> toCall;
        synchronized (this) {
            if (currentUser == user) {
                return;
            }
            currentUser = user;
            toCall = new ArrayList<>(listeners);
        }
        for (AuthStateListener l : toCall) {
            l.onAuthStateChanged(this);
        }
    }
}
