/*
 * Carries the email that login puts in its request body, starting empty.
 */
package com.ixleren.fanpoint.openapi.service;

import lombok.Data;

/**
 * 로그인 REQUEST
 */
@Data
public class LoginRequest {
    String email = "";
}
