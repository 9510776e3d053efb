// Stand-in for the Waps offer-wall SDK's cn.waps.AppConnect (vendor jar, not served by any
// registry; nothing leaves the machine). The offer wall cannot be shown here and its callers
// register no callback: showOffers opens nothing and only records the user id, which
// getLastOffersUserId() (stand-in only) lets a test read. close() releases nothing.
package cn.waps;

import android.content.Context;

public class AppConnect {

    private static AppConnect instance;

    private String lastOffersUserId;

    private AppConnect() {
    }

    /** The app id and channel are not needed here; returns the instance. */
    public static AppConnect getInstance(String appId, String channel, Context context) {
        return getInstance(context);
    }

    public static AppConnect getInstance(Context context) {
        if (instance == null) {
            instance = new AppConnect();
        }
        return instance;
    }

    public void showOffers(Context context, String userId) {
        lastOffersUserId = userId;
    }

    public void close() {
    }

    /** Stand-in only: the user id of the last showOffers call, or null. */
    public String getLastOffersUserId() {
        return lastOffersUserId;
    }
}
