/*
 * Returns a user code after the base Response data over an Android Parcel; the CREATOR rebuilds it
 * through the protected Parcel constructor.
 */
package com.ixleren.fanpoint.openapi.service;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.Data;

@Data
public class GetUserCodeResponse extends Response implements Parcelable {
    String userCode = "";

    /**
     * Base data must be read before userCode, matching the order writeToParcel uses, or the string
     * would be read from the wrong position.
     */
    protected GetUserCodeResponse(Parcel in) {
        super(in);
        userCode = in.readString();
    }

    public static final Creator<GetUserCodeResponse> CREATOR = new Creator<GetUserCodeResponse>() {
        @Override
        public GetUserCodeResponse createFromParcel(Parcel in) {
            return new GetUserCodeResponse(in);
        }

        @Override
        public GetUserCodeResponse[] newArray(int size) {
            return new GetUserCodeResponse[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(userCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * readString may yield null, which makes the response invalid; an empty string still passes.
     */
    public boolean isValid() {
        return userCode != null;
    }
}
