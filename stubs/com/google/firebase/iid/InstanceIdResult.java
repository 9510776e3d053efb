// Stand-in for Firebase's com.google.firebase.iid.InstanceIdResult (not served by any registry).
// What FirebaseInstanceId.getInstanceId() completes with.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
