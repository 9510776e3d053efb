package com.ixleren.fanpoint.openapi.service;

import lombok.Data;

/**
 * 회원 정보 조회 REQUEST. The phone is digits only (no '+'); every field starts empty.
 */
@Data
public class GetUserInfoRequest {
    String email = "";
    String phone = "";
    String countryCode = "";
}
