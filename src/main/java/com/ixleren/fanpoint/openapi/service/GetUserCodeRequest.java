/*
 * Holds the email whose user code is being requested.
 */
package com.ixleren.fanpoint.openapi.service;

import lombok.Data;

@Data
public class GetUserCodeRequest {
    String email = "";
}
