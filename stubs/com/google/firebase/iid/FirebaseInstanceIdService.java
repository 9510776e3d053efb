// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceIdService (the versions served
// need AndroidX). A plain Service the app subclasses; the stand-in never refreshes the token, so
// onTokenRefresh is only called by whoever drives the service (e.g. a test).
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
