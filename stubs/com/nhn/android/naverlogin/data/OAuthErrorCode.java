// Stand-in for the Naver login SDK's com.nhn.android.naverlogin.data.OAuthErrorCode (not served by
// any registry). Only the code the stand-in OAuthLogin reports.
package com.nhn.android.naverlogin.data;

public enum OAuthErrorCode {
    NOT_AVAILABLE("not_available");

    private final String code;

    OAuthErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
