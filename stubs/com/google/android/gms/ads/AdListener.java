// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener (not served by any
// registry). Callbacks of an AdView; the stand-in AdView only ever calls onAdFailedToLoad.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
