// Stand-in for the NASWall offer-wall SDK's com.nextapps.naswall.NASWall (vendor jar, not served
// by any registry; nothing leaves the machine). The wall cannot be shown here: open() shows
// nothing and, on the main looper, reports that the wall closed to the OnCloseListener set by
// then (callers set it right after open()). getOpenedUserData() (stand-in only) lets a test read
// the user data the wall was last opened with.
package com.nextapps.naswall;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class NASWall {

    public interface OnCloseListener {
        void OnClose();
    }

    private static OnCloseListener onCloseListener;
    private static String openedUserData;

    private NASWall() {
    }

    /** Nothing to set up here. */
    public static void init(Activity activity, boolean testMode) {
    }

    public static void open(Activity activity, String userData) {
        openedUserData = userData;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (onCloseListener != null) {
                    onCloseListener.OnClose();
                }
            }
        });
    }

    public static void setOnCloseListener(OnCloseListener listener) {
        onCloseListener = listener;
    }

    /** Stand-in only: the user data passed to the last open(), or null. */
    public static String getOpenedUserData() {
        return openedUserData;
    }
}
