/*
 * Carries the point balance before and after a change, plus the change amount, across an Android
 * Parcel on top of the base Response data.
 */
package com.ixleren.fanpoint.openapi.service;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.Data;

@Data
public class ChangePointResponse extends Response implements Parcelable {
    long beforePoint = 0;

    long afterPoint = 0;

    long changePoint = 0;

    /**
     * Reads the base Response data first, then the three longs in the same order writeToParcel
     * writes them; any reordering on either side would put each value into the wrong field.
     */
    protected ChangePointResponse(Parcel in) {
        super(in);
        beforePoint = in.readLong();
        afterPoint = in.readLong();
        changePoint = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(beforePoint);
        dest.writeLong(afterPoint);
        dest.writeLong(changePoint);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Always true, since the three long fields cannot be null.
     */
    public boolean isValid() {
        return true;
    }

    public static final Parcelable.Creator<ChangePointResponse> CREATOR = new Parcelable.Creator<ChangePointResponse>() {
        @Override
        public ChangePointResponse createFromParcel(Parcel in) {
            return new ChangePointResponse(in);
        }

        @Override
        public ChangePointResponse[] newArray(int size) {
            return new ChangePointResponse[size];
        }
    };

}
