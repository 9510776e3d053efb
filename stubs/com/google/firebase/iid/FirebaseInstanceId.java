// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (the versions served need
// AndroidX; nothing leaves the machine). The push token is made locally: a random UUID, created on
// first use and kept for the life of the process. getInstanceId() returns a completed Task of the
// served Play services tasks (its listeners run on the main looper); getToken() answers the same
// token at once. setUnavailable(true) (stand-in only) makes getInstanceId() fail, as when Google
// Play services cannot be reached.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private String token;
    private volatile boolean unavailable;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** The current token (made on first call). */
    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }

    /** Stand-in only: while true, getInstanceId() fails. */
    public void setUnavailable(boolean unavailable) {
        this.unavailable = unavailable;
    }

    /** A task completed with the current token (or failed, see setUnavailable). */
    public Task<InstanceIdResult> getInstanceId() {
        if (unavailable) {
            return Tasks.forException(new java.io.IOException("SERVICE_NOT_AVAILABLE"));
        }
        final String current = getToken();
        return Tasks.<InstanceIdResult>forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return current;
            }
        });
    }
}
