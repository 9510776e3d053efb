/*
 * Declares one callback that receives two point values as strings.
 */
package com.belvifen.smaglobal.charge;

public interface FanpointJS {
    void showMypoint (String myPoint, String usablePoint);
}
