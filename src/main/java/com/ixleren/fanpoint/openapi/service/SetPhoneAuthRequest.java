/*
 * Holds user code, email, phone number and auth flag for setting phone authentication.
 */
package com.ixleren.fanpoint.openapi.service;

import lombok.Data;

@Data
public class SetPhoneAuthRequest {
    String userCode = "";
    String email = "";
    String phone = "";
    String authYn = "";
}
