/*
 * Plain data holder with int, double and text fields, with Lombok-generated accessors.
 */
package com.ixleren.fanpoint.openapi.service;

import lombok.Data;

/**
 * 테스트 REQUEST
 */

@Data
public class TestRequest {

    int intValue = 0;
    double doubleValue = 0.0;
    String text = "";

}
