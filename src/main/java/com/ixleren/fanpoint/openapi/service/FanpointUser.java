/*
 * Describes a user by email, user code, point balance and phone-auth flag, and moves it across an
 * Android Parcel; GetFanpointUserInfoResponse embeds it. The Parcel constructor and writeToParcel
 * must keep the same field order: string, string, long, string.
 */
package com.ixleren.fanpoint.openapi.service;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.Data;

@Data
public class FanpointUser implements Parcelable {

    private String email = "";
    private String userCode = "";
    private long point = 0;
    private String phoneAuthYn = "";

    public FanpointUser() {

    }

    public FanpointUser(Parcel in) {
        email = in.readString();
        userCode = in.readString();
        point = in.readLong();
        phoneAuthYn = in.readString();
    }

    /**
     * Parcel.readString can return null, so this checks each string field after unparceling; point
     * is a primitive and needs no check.
     */
    public boolean isValid() {
        return email != null && userCode != null && phoneAuthYn != null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(email);
        dest.writeString(userCode);
        dest.writeLong(point);
        dest.writeString(phoneAuthYn);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FanpointUser> CREATOR = new Creator<FanpointUser>() {
        @Override
        public FanpointUser createFromParcel(Parcel in) {
            return new FanpointUser(in);
        }

        @Override
        public FanpointUser[] newArray(int size) {
            return new FanpointUser[size];
        }
    };

}
