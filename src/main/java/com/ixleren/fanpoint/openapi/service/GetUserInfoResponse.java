package com.ixleren.fanpoint.openapi.service;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 회원 정보 조회 RESPONSE. Code 0: a member, with the vote tickets they hold; code 10200: not a
 * Fanpoint member yet (sign-up needed).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class GetUserInfoResponse extends Response implements Parcelable {

    ArrayList<VoteInfo> voteInfos = null;

    /**
     * voteInfos stays null when the answer has no "voteInfos" array (as with code 10200).
     */
    public GetUserInfoResponse(JSONObject json) {
        super(json);
        JSONArray array = json.optJSONArray("voteInfos");
        if (array != null) {
            voteInfos = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    voteInfos.add(new VoteInfo(item));
                }
            }
        }
    }

    /**
     * Response's fields first, then the list, as writeToParcel writes them. A null list comes
     * back as null.
     */
    protected GetUserInfoResponse(Parcel in) {
        super(in);
        voteInfos = in.createTypedArrayList(VoteInfo.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(voteInfos);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isValid() {
        return voteInfos != null;
    }

    public static final Parcelable.Creator<GetUserInfoResponse> CREATOR = new Parcelable.Creator<GetUserInfoResponse>() {
        @Override
        public GetUserInfoResponse createFromParcel(Parcel in) {
            return new GetUserInfoResponse(in);
        }

        @Override
        public GetUserInfoResponse[] newArray(int size) {
            return new GetUserInfoResponse[size];
        }
    };

}
