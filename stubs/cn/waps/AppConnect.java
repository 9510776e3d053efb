// Stand-in for the Waps offer-wall SDK's cn.waps.AppConnect (vendor jar, not served by any
// registry; nothing leaves the machine). The offer wall cannot be shown here and its callers
// register no callback: showOffers opens nothing and only records the user id, which
// getLastOffersUserId() (stand-in only) lets a test read. close() releases nothing.
package cn.waps;

import android.content.Context;

public class AppConnect {

    private static AppConnect instance;

    private String appId;
    private String lastOffersUserId;

    private AppConnect() {
    }

    /** Registers the app id and channel (kept, not sent anywhere) and returns the instance. */
    public static synchronized AppConnect getInstance(String appId, String channel, Context context) {
        AppConnect connect = getInstance(context);
        connect.appId = appId;
        return connect;
    }

    public static synchronized AppConnect getInstance(Context context) {
        if (instance == null) {
            instance = new AppConnect();
        }
        return instance;
    }

    public synchronized void showOffers(Context context, String userId) {
        lastOffersUserId = userId;
    }

    public void close() {
    }

    /** Stand-in only: the user id of the last showOffers call, or null. */
    public synchronized String getLastOffersUserId() {
        return lastOffersUserId;
    }
}
