/*
 * Returns a hash key string after the base Response data over an Android Parcel, with the CREATOR
 * rebuilding it through the protected constructor.
 */
package com.ixleren.fanpoint.openapi.service;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.Data;

@Data
public class SyncResponse extends Response implements Parcelable {
    String hashKey = "";

    /**
     * The order, base data then hashKey, must match writeToParcel exactly.
     */
    protected SyncResponse(Parcel in) {
        super(in);
        hashKey = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(hashKey);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only a null hashKey, which readString can return, is invalid; an empty string passes.
     */
    public boolean isValid() {
        return hashKey != null;
    }

    public static final Parcelable.Creator<SyncResponse> CREATOR = new Parcelable.Creator<SyncResponse>() {
        @Override
        public SyncResponse createFromParcel(Parcel in) {
            return new SyncResponse(in);
        }

        @Override
        public SyncResponse[] newArray(int size) {
            return new SyncResponse[size];
        }
    };

}
