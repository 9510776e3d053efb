package com.ixleren.fanpoint.openapi.service;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Logout RESPONSE. It carries only Response's fields (code 0 = OK).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class LogoutResponse extends Response implements Parcelable {

    public LogoutResponse(JSONObject json) {
        super(json);
    }

    protected LogoutResponse(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This always returns true, because the class adds no field that could be null.
     */
    public boolean isValid() {
        return true;
    }

    public static final Parcelable.Creator<LogoutResponse> CREATOR = new Parcelable.Creator<LogoutResponse>() {
        @Override
        public LogoutResponse createFromParcel(Parcel in) {
            return new LogoutResponse(in);
        }

        @Override
        public LogoutResponse[] newArray(int size) {
            return new LogoutResponse[size];
        }
    };

}
