package com.belvifen.smaglobal.settings;

/**
 * One row of the country calling code list: the server's id, its code string, the country name and
 * the calling code (e.g. "+82"). SelectCountryNumberActivity reads the fields directly.
 */
public class CountryNumberColumn {
    public int iCountryCodeID;
    public String sCodeString;
    public String sCountry;
    public String sCode;

    public CountryNumberColumn(int iCountryCodeID, String sCodeString, String sCountry, String sCode) {
        this.iCountryCodeID = iCountryCodeID;
        this.sCodeString = sCodeString;
        this.sCountry = sCountry;
        this.sCode = sCode;
    }
}
