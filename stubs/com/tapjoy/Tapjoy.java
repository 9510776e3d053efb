// Stand-in for the Tapjoy SDK (com.tapjoy.Tapjoy), which is not available to this build.
// Only the members the app calls. Connecting always succeeds locally; no request leaves the
// machine. getUserID() (stand-in only) lets a test read the user id set.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

public class Tapjoy {
    private static boolean sConnected = false;
    private static String sUserId = null;

    /** Answers on the main thread, after the caller's method has returned. */
    public static void connect(Context context, String sdkKey, Hashtable<String, ?> connectFlags, final TJConnectListener listener) {
        sConnected = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConnectSuccess();
            }
        });
    }

    public static boolean isConnected() {
        return sConnected;
    }

    public static void setUserID(String userId) {
        sUserId = userId;
    }

    /** Stand-in only: the user id last set, or null. */
    public static String getUserID() {
        return sUserId;
    }
}
