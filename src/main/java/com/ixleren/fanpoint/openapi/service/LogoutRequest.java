/*
 * Carries the email that logout puts in its request body, starting empty.
 */
package com.ixleren.fanpoint.openapi.service;

import lombok.Data;

/**
 * 로그아웃 REQUEST
 */
@Data
public class LogoutRequest {
    String email = "";
}
