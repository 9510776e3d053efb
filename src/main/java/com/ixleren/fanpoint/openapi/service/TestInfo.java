/*
 * Parcelable holder of a name and an int, with the Parcel constructor and writeToParcel sharing
 * the order string then int.
 */
package com.ixleren.fanpoint.openapi.service;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.Data;

@Data
public class TestInfo implements Parcelable {

    private String name = "";

    private int intValue = 0;

    public TestInfo() {

    }

    public TestInfo(Parcel in) {
        name = in.readString();
        intValue = in.readInt();
    }

    /**
     * Checks only name, since readString can return null while the int cannot.
     */
    public boolean isValid() {
        return name != null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(intValue);
    }

    @Override
    public int describeContents() {
        // Zero means the object carries no file descriptors.
        return 0;
    }

    public static final Creator<TestInfo> CREATOR = new Creator<TestInfo>() {
        @Override
        public TestInfo createFromParcel(Parcel in) {
            return new TestInfo(in);
        }

        @Override
        public TestInfo[] newArray(int size) {
            return new TestInfo[size];
        }
    };

}
