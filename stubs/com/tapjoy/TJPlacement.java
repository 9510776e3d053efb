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
    private boolean mContentAvailable = false;

    public TJPlacement(Context context, String placementName, TJPlacementListener listener) {
        mListener = listener;
        mName = placementName;
    }

    public String getName() {
        return mName;
    }

    /** Stand-in only: the name of the placement whose content was last requested, or null. */
    public static String getLastRequested() {
        return sLastRequested;
    }

    public void requestContent() {
        sLastRequested = mName;
        mContentAvailable = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                if (!Tapjoy.isConnected()) {
                    mListener.onRequestFailure(TJPlacement.this, new TJError(-1, "Tapjoy is not connected"));
                    return;
                }
                // The request itself succeeds, but there is no content to show.
                mListener.onRequestSuccess(TJPlacement.this);
            }
        });
    }

    public boolean isContentAvailable() {
        return mContentAvailable;
    }

    public void showContent() {
        // Nothing to show; a shown wall would report its dismissal, so the caller is told it closed.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onContentDismiss(TJPlacement.this);
                }
            }
        });
    }
}
