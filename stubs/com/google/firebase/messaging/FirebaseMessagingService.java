// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService (the versions
// served need AndroidX; no messages arrive from outside). A plain Service the app subclasses: a
// test builds the service (Robolectric.buildService) and calls onMessageReceived with a
// RemoteMessage made by RemoteMessage.Builder.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
