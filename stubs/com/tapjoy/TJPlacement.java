// Stand-in for the Tapjoy SDK placement (com.tapjoy.TJPlacement). Only the members the app calls.
// No wall is drawn here: a request finds content, and showContent() reports the wall shown and
// then closed, each on the main looper. getLastShown() (stand-in only) lets a test read the
// placement last shown.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TJPlacement {
    private static String sLastShown;
    private final TJPlacementListener mListener;
    private final String mName;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public TJPlacement(Context context, String placementName, TJPlacementListener listener) {
        mListener = listener;
        mName = placementName;
    }

    /** Stand-in only: the name of the placement whose wall was last shown, or null. */
    public static String getLastShown() {
        return sLastShown;
    }

    public void requestContent() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onRequestSuccess(TJPlacement.this);
                mListener.onContentReady(TJPlacement.this);
            }
        });
    }

    /** Always true: every placement has content here. */
    public boolean isContentAvailable() {
        return true;
    }

    public void showContent() {
        sLastShown = mName;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onContentShow(TJPlacement.this);
                mListener.onContentDismiss(TJPlacement.this);
            }
        });
    }
}
