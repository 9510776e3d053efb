package com.belvifen.smaglobal.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onTokenRefresh() {

        //Getting registration token
        String refreshedToken = getToken();

        Log.d(TAG, "Refreshed token received");

        // TODO: 토큰 서버로 전송
        sendRegistrationToServer(refreshedToken);
    }
    /**
     * Hook for sending the token to the app server; currently does nothing.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
    }

    //Returns the currently stored token, or "Empty" if there is none
    public static String getToken() {

        // This may be null before a token has been issued.
        String token = FirebaseInstanceId.getInstance().getToken();

        // Logs only whether a token exists, never its value.
        Log.d(TAG, "fcm token present : " + (token != null && !"".equals(token)));
        //if token is null or empty we will return Empty
        if (token==null||"".equals(token)) {
            // Callers get the literal "Empty" instead of null and must compare against it to
            // detect a missing token.
            token = "Empty";
        }

        return token;
    }
}
