// Stand-in for the Tapjoy SDK connect callback (com.tapjoy.TJConnectListener). Only the members the app calls.
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
