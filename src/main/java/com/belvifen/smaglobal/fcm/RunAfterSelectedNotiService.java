/*
 * Started when the user taps a push notification. It copies the tapped intent, keeping its message
 * and type extras, and opens IntroActivity or TabsActivity depending on which activity of this app
 * is on top of a running task, then stops itself. getTopActivityName scans the running tasks for
 * the first one whose top activity belongs to this package.
 */
package com.belvifen.smaglobal.fcm;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.belvifen.smaglobal.TabsActivity;
import com.belvifen.smaglobal.intro.IntroActivity;

import java.util.List;

public class RunAfterSelectedNotiService extends Service {

    /**
     * Set on each start command and used only within that call.
     */
    private String topActivityName;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent, as on a restart by the system, leads to no activity launch.
            if (intent != null) {
                // Cloning keeps the notification's msg and type extras so the target activity
                // receives them.
                Intent newIntent = (Intent) intent.clone();

                // NEW_TASK is required to start an activity from a service; CLEAR_TOP with
                // SINGLE_TOP lets an existing instance receive the intent through onNewIntent.
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                topActivityName = getTopActivityName();
                // When no task of this app is found, or the intro is still on top, the intro flow
                // runs so that the config is loaded before the tabs open.
                if (topActivityName == null || "".equals(topActivityName) ||
                        topActivityName.contains("IntroActivity")) {
                    newIntent.setClass(RunAfterSelectedNotiService.this, IntroActivity.class);
                    startActivity(newIntent);
                    stopSelf();
                } else {
                    newIntent.setClass(RunAfterSelectedNotiService.this, TabsActivity.class);
                    startActivity(newIntent);
                    stopSelf();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }

        // Returns the base class's default start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private String getTopActivityName() {
        String topActivityName = "";
        try {
            ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
            // Only the first matching task is used, and a failure in the lookup yields "", which
            // the caller treats like "no app task running".
            List<ActivityManager.RunningTaskInfo> info = am.getRunningTasks(Integer.MAX_VALUE);
            for (ActivityManager.RunningTaskInfo runningTaskInfo : info) {
                if (this.getPackageName().equals(runningTaskInfo.topActivity.getPackageName())) {
                    topActivityName = new String(runningTaskInfo.topActivity.getClassName());
                    break;
                }
            }
        } catch (Exception ignored) {
            return "";
        }
        return topActivityName;
    }
}
