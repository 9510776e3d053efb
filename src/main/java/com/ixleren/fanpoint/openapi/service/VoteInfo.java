package com.ixleren.fanpoint.openapi.service;

import org.json.JSONObject;

import lombok.Getter;

/**
 * One vote ticket the Fanpoint user holds: its number (what an exchange sends), its name and the
 * points it is worth.
 */
@Getter
public class VoteInfo {

    private final long num;
    private final String name;
    private final long point;

    /**
     * Reads one element of the "voteInfos" array. A missing or null name comes back as null.
     */
    VoteInfo(JSONObject json) {
        num = json.optLong("num", 0);
        name = json.isNull("name") ? null : json.optString("name");
        point = json.optLong("point", 0);
    }
}
