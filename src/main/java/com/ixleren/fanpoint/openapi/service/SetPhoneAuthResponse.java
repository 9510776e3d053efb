/*
 * Adds no fields to the base Response, so parceling only delegates to it and the CREATOR rebuilds
 * the object from that base data alone.
 */
package com.ixleren.fanpoint.openapi.service;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.Data;

@Data
public class SetPhoneAuthResponse extends Response implements Parcelable {

    protected SetPhoneAuthResponse(Parcel in) {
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
     * Always true, as this class has no field of its own that could be missing after unparceling.
     */
    public boolean isValid() {
        return true;
    }

    public static final Parcelable.Creator<SetPhoneAuthResponse> CREATOR = new Parcelable.Creator<SetPhoneAuthResponse>() {
        @Override
        public SetPhoneAuthResponse createFromParcel(Parcel in) {
            return new SetPhoneAuthResponse(in);
        }

        @Override
        public SetPhoneAuthResponse[] newArray(int size) {
            return new SetPhoneAuthResponse[size];
        }
    };

}
