// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (not served by any registry;
// nothing leaves the machine). The push token is made locally: a random UUID, created on first
// use and kept for the life of the process. getInstanceId() completes its Task on the main
// looper; getToken() answers the same token at once. setUnavailable(true) (stand-in only) makes
// getInstanceId() fail, as when Google Play services cannot be reached.
package com.google.firebase.iid;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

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

    /** A task that completes on the main looper with the current token (or fails, see setUnavailable). */
    public Task<InstanceIdResult> getInstanceId() {
        final TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (unavailable) {
                    source.setException(new java.io.IOException("SERVICE_NOT_AVAILABLE"));
                    return;
                }
                final String current = getToken();
                source.setResult(new InstanceIdResult() {
                    @Override
                    public String getToken() {
                        return current;
                    }
                });
            }
        });
        return source.getTask();
    }
}
