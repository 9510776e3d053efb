// Stand-in for Google Mobile Ads' com.google.android.gms.ads.MobileAds (not served by any
// registry). initialize does nothing: the stand-in AdView never loads an ad.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
    }
}
