package com.belvifen.smaglobal.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.constants.StaticUrls;
import com.belvifen.smaglobal.tools.AlertDialogListener;
import com.belvifen.smaglobal.tools.AlertDialogManager;

/**
 * Device and installed-app helpers.
 */
public class OSUtil {

    private static final String PACKAGE_GOOGLE_PLAY_SERVICES = "com.google.android.gms";

    /**
     * The app's versionName, e.g. "1.0.0"; "0" when it cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null && !"".equals(info.versionName)) {
                return info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "0";
    }

    /**
     * Size of the display in pixels.
     */
    public static Point getScreenSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * Height of the status bar in pixels, 0 when the system does not define it.
     */
    public static int getStatusBarHeight(Activity activity) {
        int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            return activity.getResources().getDimensionPixelSize(resId);
        }
        return 0;
    }

    /**
     * True when Google Play services is installed and enabled on the device.
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        if (context == null) return false;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(PACKAGE_GOOGLE_PLAY_SERVICES, 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Tells the user that Google Play services is needed; confirming opens its store page.
     */
    public static void willShowGooglePlayServices(Activity activity) {
        if (activity == null || activity.isFinishing()) return;

        AlertDialogManager.showAlertDialog(activity, R.string.core_alert_need_google_play_services,
                R.string.alert_confirm, AlertDialogListener.goMarketClickListener(activity, PACKAGE_GOOGLE_PLAY_SERVICES),
                R.string.alert_cancel, null);
    }

    /**
     * Opens the Fanpoint download page, which hands over to the Fanpoint app or its store page.
     */
    public static void runFanPointApp(Activity activity) {
        if (activity == null) return;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(StaticUrls.WEB_FAN_POINT)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
