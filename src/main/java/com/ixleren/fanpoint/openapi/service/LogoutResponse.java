package com.ixleren.fanpoint.openapi.service;

import org.json.JSONObject;

/**
 * Logout RESPONSE. It carries only Response's fields (code 0 = OK).
 */
public class LogoutResponse extends Response {

    public LogoutResponse(JSONObject json) {
        super(json);
    }
}
