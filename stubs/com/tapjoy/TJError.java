// Stand-in for the Tapjoy SDK error value (com.tapjoy.TJError). Only the members the app reads.
package com.tapjoy;

public class TJError {
    public final int code;
    public final String message;

    public TJError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
