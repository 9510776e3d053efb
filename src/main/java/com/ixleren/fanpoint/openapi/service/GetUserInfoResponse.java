package com.ixleren.fanpoint.openapi.service;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import lombok.Getter;

/**
 * 회원 정보 조회 RESPONSE. Code 0: a member, with the vote tickets they hold; code 10200: not a
 * Fanpoint member yet (sign-up needed).
 */
@Getter
public class GetUserInfoResponse extends Response {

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
}
