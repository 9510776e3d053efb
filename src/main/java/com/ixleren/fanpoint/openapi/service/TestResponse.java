/*
 * Carries a test response's text, numbers and TestInfo values, and converts it to and from an
 * Android Parcel with the parent Response fields first. isValid checks that the object fields were
 * filled.
 */
package com.ixleren.fanpoint.openapi.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import lombok.Data;

/**
 * 테스트 RESPONSE
 */

@Data
public class TestResponse extends Response implements Parcelable {

    String text = "";
    int intValue = 0;
    double doubleValue = 0.0;
    TestInfo testInfo = null;
    ArrayList<TestInfo> testInfoList = null;


    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other misreads every later value.
     */
    protected TestResponse(Parcel in) {
        super(in);
        text = in.readString();
        intValue = in.readInt();
        doubleValue = in.readDouble();
        testInfo = in.readParcelable(TestInfo.class.getClassLoader());
        testInfoList = in.createTypedArrayList(TestInfo.CREATOR);
    }

    /**
     * Lets Android rebuild instances from a parcel through the protected constructor.
     */
    public static final Creator<TestResponse> CREATOR = new Creator<TestResponse>() {
        @Override
        public TestResponse createFromParcel(Parcel in) {
            return new TestResponse(in);
        }

        @Override
        public TestResponse[] newArray(int size) {
            return new TestResponse[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(text);
        dest.writeInt(intValue);
        dest.writeDouble(doubleValue);
        dest.writeParcelable(testInfo, flags);
        dest.writeTypedList(testInfoList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Response에 필수 데이터 모델이 잘못들어왔는지 검사
     *
     * @return 모델의 유효성
     */
    public boolean isValid() {
        // Only object fields are checked, because intValue and doubleValue are primitives and
        // always hold some number.
        return (text != null) && (testInfo != null) && (testInfoList != null);
    }
}
