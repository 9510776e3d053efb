package com.ixleren.fanpoint.openapi.service;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Login RESPONSE. It carries only Response's fields (code 0 = OK).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class LoginResponse extends Response implements Parcelable {

    public LoginResponse(JSONObject json) {
        super(json);
    }

    protected LoginResponse(Parcel in) {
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

    public static final Parcelable.Creator<LoginResponse> CREATOR = new Parcelable.Creator<LoginResponse>() {
        @Override
        public LoginResponse createFromParcel(Parcel in) {
            return new LoginResponse(in);
        }

        @Override
        public LoginResponse[] newArray(int size) {
            return new LoginResponse[size];
        }
    };

}
