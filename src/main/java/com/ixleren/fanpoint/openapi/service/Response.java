package com.ixleren.fanpoint.openapi.service;

import android.os.Parcel;

import org.json.JSONObject;

import lombok.Getter;

/**
 * Fanpoint open API 공통 RESPONSE
 *
 * Every answer carries a result code (0 = OK, e.g. 10200 = not a Fanpoint member) and a message
 * to show. Parcelable subclasses parcel these two fields first (code, then message) through
 * super, then their own fields.
 */
@Getter
public abstract class Response {

    int code = -1;

    String message = "";

    /**
     * Reads the common fields from an answer body. A missing code stays -1, which no caller
     * treats as success.
     */
    protected Response(JSONObject json) {
        code = json.optInt("code", -1);
        message = json.optString("message", "");
    }

    /**
     * Reads code, then message, in the order writeToParcel writes them.
     */
    protected Response(Parcel in) {
        code = in.readInt();
        message = in.readString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(message);
    }
}
