package com.ixleren.fanpoint.openapi.service;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import lombok.Data;

/**
 * Fanpoint open API 공통 RESPONSE
 *
 * Every answer carries a result code (0 = OK, e.g. 10200 = not a Fanpoint member) and a message
 * to show. Subclasses parcel these two fields first (code, then message) through super, then
 * their own fields.
 */
@Data
public abstract class Response implements Parcelable {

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

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(message);
    }

    /**
     * Response에 필수 데이터 모델이 잘못들어왔는지 검사
     *
     * @return 모델의 유효성
     */
    public abstract boolean isValid();
}
