// Stand-in for the Tapjoy SDK placement (com.tapjoy.TJPlacement). Only the members the app calls.
// There is no offer wall here: a request answers with no content available, so nothing is shown.
// getLastRequested() (stand-in only) lets a test read the placement last requested.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TJPlacement {
    private static String sLastRequested;
    private final TJPlacementListener mListener;
    private final String mName;

    public TJPlacement(Context context, String placementName, TJPlacementListener listener) {
        mListener = listener;
        mName = placementName;
    }

    /** Stand-in only: the name of the placement whose content was last requested, or null. */
    public static String getLastRequested() {
        return sLastRequested;
    }

    public void requestContent() {
        sLastRequested = mName;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The request itself succeeds, but there is no content to show.
                mListener.onRequestSuccess(TJPlacement.this);
            }
        });
    }

    /** Always false: the stand-in has no offers. */
    public boolean isContentAvailable() {
        return false;
    }

    /** Never reached: without content, onContentReady never comes. */
    public void showContent() {
    }
}
