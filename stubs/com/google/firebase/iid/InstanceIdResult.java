// Stand-in for Firebase's com.google.firebase.iid.InstanceIdResult (the versions served need
// AndroidX). What FirebaseInstanceId.getInstanceId() completes with.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
