/*
 * Receives Firebase Cloud Messaging pushes and pulls a message text and a type out of each one. If
 * the user's alarm preference is on, it posts a system notification. Tapping that notification
 * starts RunAfterSelectedNotiService with the text and type as extras. onMessageReceived chooses
 * the values, sendNotification builds the PendingIntent and the notification, and createChannels
 * registers channel ch1 on Android 8.0 and later before each post. The static getToken fetches the
 * current registration token asynchronously and hands it, or null on failure, to a listener the
 * caller supplies.
 */
package com.belvifen.smaglobal.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.belvifen.smaglobal.R;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * The same id is used when the channel is created and when the builder is made, so on Android
     * 8.0+ notifications land in the channel registered in createChannels.
     */
    private static final String CHANNEL_ID = "ch1";

    /**
     * IntroActivity reads these extras with the literal strings "IntentExtraMsg" and
     * "IntentExtraType", so the values must stay in sync with those literals.
     */
    public static final String INTENT_EXTRA_MSG = "IntentExtraMsg";
    public static final String INTENT_EXTRA_TYPE = "IntentExtraType";

    public interface GetTokenListener {
        void getToken(String sToken);
    }

    /**
     * The new token is only logged; nothing in this class stores it or sends it anywhere.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.e(TAG, s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            // These defaults remain when the push carries neither a notification body nor a data
            // payload.
            String sMsg = "";
            String sType = "-1";

            Log.d(TAG, "fcm From : " + remoteMessage.getFrom());

            if (remoteMessage.getNotification() != null) {
                sMsg = remoteMessage.getNotification().getBody();
                Log.d(TAG, "fcm Message Notification Body : " + sMsg);
            }

            // A non-empty data payload overrides the notification body, so a data message without
            // a "msg" key yields an empty text even if a notification body was present.
            if (remoteMessage.getData().size() > 0) {
                Map<String, String> dataMap = remoteMessage.getData();
                Log.d(TAG, "fcm Message data payload : " + dataMap);
                // URLDecoder turns %XX escapes into bytes read as EUC-KR and "+" into a space; a
                // malformed escape throws and is caught below, so nothing is posted.
                sMsg = dataMap.get("msg") != null ?
                        URLDecoder.decode(dataMap.get("msg"), "EUC-KR") : "";
                sType = dataMap.get("type") != null ?
                        URLDecoder.decode(dataMap.get("type"), "EUC-KR") : "-1";
            }

            SharedPreferences pref =
                    PreferenceManager.getDefaultSharedPreferences(MyFirebaseMessagingService.this);
            // The alarm preference defaults to true, so notifications are shown until the user
            // explicitly turns it off.
            if (pref.getBoolean("com.belvifen.smaglobal.EnableAlarm", true)) {
                sendNotification(sMsg, sType);
            }
        } catch (Exception e) {
            // Any failure while parsing or posting is only printed; the push is then dropped
            // without a notification.
            e.printStackTrace();
        }
    }

    private void sendNotification(String msg, String sType) {
        // The tap goes to a service, not an activity, so that the service can choose the target
        // screen at tap time.
        Intent intent = new Intent(MyFirebaseMessagingService.this, RunAfterSelectedNotiService.class);
        intent.putExtra(INTENT_EXTRA_MSG, msg);
        intent.putExtra(INTENT_EXTRA_TYPE, sType);
        // The day-of-month and time give an int request code, e.g. the 15th at 13:45:07 gives
        // "15134507". The largest possible value, 31235959, fits in an int.
        String sTime =
                new SimpleDateFormat("ddHHmmss", Locale.getDefault())
                        .format(new Date(System.currentTimeMillis()));
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so two pushes within the same second share one intent carrying the newer
        // text.
        PendingIntent contentIntent = PendingIntent.getService(
                MyFirebaseMessagingService.this, Integer.parseInt(sTime), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel must exist before notify is called on Android 8.0+, otherwise the
        // notification is not shown there.
        createChannels(notificationManager, msg);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(MyFirebaseMessagingService.this, CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_stat_ic_notification)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(msg)
                        .setTicker(msg)
                        .setAutoCancel(true)
                        .setSound(notificationSound)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setColor(ContextCompat.getColor(MyFirebaseMessagingService.this, R.color.color_accent))
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentIntent(contentIntent);

        // The notification id equals the request code, so pushes in different seconds appear as
        // separate entries, while pushes in the same second replace each other.
        notificationManager.notify(Integer.parseInt(sTime), notificationBuilder.build());
    }

    /**
     * On API levels below 26 this does nothing. When it does run, it re-registers ch1 each time
     * with the current message as the channel description.
     */
    public void createChannels(NotificationManager notificationManager, String msg) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableVibration(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setDescription(msg);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * The completion callback runs asynchronously after this method returns, so callers receive
     * the token only through the listener.
     */
    public static void getToken(final GetTokenListener getTokenListener) {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        String token = null;
                        if (task.isSuccessful()) {
                            // On failure token stays null, and the listener is still called with
                            // null, so listeners must handle a null token.
                            token = task.getResult().getToken();
                        } else {
                            Exception e = task.getException();
                            Log.e(TAG, e != null ? e.getLocalizedMessage() : "error");
                        }
                        Log.d(TAG, "token : " + token);
                        if (getTokenListener != null) {
                            getTokenListener.getToken(token);
                        }
                    }
                });
    }
}
