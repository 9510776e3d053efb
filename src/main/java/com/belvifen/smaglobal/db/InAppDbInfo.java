/*
 * Plain holder for one purchase row read from InAppList. Note that the constructor takes userCode
 * first, before orderId.
 */
package com.belvifen.smaglobal.db;

public class InAppDbInfo {
    public String userCode;
    public String orderId;
    public String sku;
    public String token;
    public String createDate;

    public InAppDbInfo(String userCode, String orderId, String sku, String token, String createDate) {
        this.userCode = userCode;
        this.orderId = orderId;
        this.sku = sku;
        this.token = token;
        this.createDate = createDate;
    }
}
