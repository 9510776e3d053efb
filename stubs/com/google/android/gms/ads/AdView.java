// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdView (not served by any registry;
// nothing leaves the machine). An empty FrameLayout that shows nothing; loadAd always reports
// "no fill" (AdRequest.ERROR_CODE_NO_FILL) to its AdListener on the main looper, so callers take
// their fallback path. The XML attributes ads:adSize / ads:adUnitId are accepted and ignored.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdListener adListener;

    /** Inflated from the layouts; the app makes none in code. */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /** Never loads anything: calls the listener's onAdFailedToLoad(ERROR_CODE_NO_FILL) on the main looper. */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = adListener;
                if (listener != null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
