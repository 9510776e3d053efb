// Stand-in for the Tapjoy SDK error value (com.tapjoy.TJError), which onRequestFailure receives.
// Only the member the app reads; the stand-in never fails a request, so none is made.
package com.tapjoy;

public class TJError {
    public String message;
}
