package com.ixleren.fanpoint.openapi.service;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import lombok.Data;

/**
 * One vote ticket the Fanpoint user holds: its number (what an exchange sends), its name and the
 * points it is worth.
 */
@Data
public class VoteInfo implements Parcelable {

    private long num = 0;
    private String name = "";
    private long point = 0;

    /**
     * Reads one element of the "voteInfos" array. A missing name comes back as null, which
     * isValid rejects.
     */
    VoteInfo(JSONObject json) {
        num = json.optLong("num", 0);
        name = json.isNull("name") ? null : json.optString("name");
        point = json.optLong("point", 0);
    }

    /**
     * The order num, name, point must match writeToParcel.
     */
    public VoteInfo(Parcel in) {
        num = in.readLong();
        name = in.readString();
        point = in.readLong();
    }

    public boolean isValid() {
        return name != null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(num);
        dest.writeString(name);
        dest.writeLong(point);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VoteInfo> CREATOR = new Creator<VoteInfo>() {
        @Override
        public VoteInfo createFromParcel(Parcel in) {
            return new VoteInfo(in);
        }

        @Override
        public VoteInfo[] newArray(int size) {
            return new VoteInfo[size];
        }
    };

}
