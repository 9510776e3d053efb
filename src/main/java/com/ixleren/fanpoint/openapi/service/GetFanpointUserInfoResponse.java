/*
 * Wraps one FanpointUser after the base Response data so the pair can pass across an Android
 * Parcel.
 */
package com.ixleren.fanpoint.openapi.service;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.Data;

@Data
public class GetFanpointUserInfoResponse extends Response implements Parcelable {

    FanpointUser user = null;

    protected GetFanpointUserInfoResponse(Parcel in) {
        super(in);
        // The FanpointUser class loader lets the Parcel rebuild the nested user; a null user
        // written by writeParcelable comes back as null here.
        user = in.readParcelable(FanpointUser.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(user, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * False when no user came back, including after a null user was parceled.
     */
    public boolean isValid() {
        return this.user != null;
    }

    public static final Parcelable.Creator<GetFanpointUserInfoResponse> CREATOR = new Parcelable.Creator<GetFanpointUserInfoResponse>() {
        @Override
        public GetFanpointUserInfoResponse createFromParcel(Parcel in) {
            return new GetFanpointUserInfoResponse(in);
        }

        @Override
        public GetFanpointUserInfoResponse[] newArray(int size) {
            return new GetFanpointUserInfoResponse[size];
        }
    };

}
