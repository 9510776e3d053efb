package com.ixleren.fanpoint.openapi.service;

import org.json.JSONObject;

/**
 * Login RESPONSE. It carries only Response's fields (code 0 = OK).
 */
public class LoginResponse extends Response {

    public LoginResponse(JSONObject json) {
        super(json);
    }
}
