/*
 * Holds the user code, email and point amount for a point-change request.
 */
package com.ixleren.fanpoint.openapi.service;

import lombok.Data;

@Data
public class ChangePointRequest {
    String userCode = "";

    String email = "";

    long changePoint = 0;

}
