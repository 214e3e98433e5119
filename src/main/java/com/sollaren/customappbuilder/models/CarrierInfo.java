/*
 * Carries the device's mobile carrier details and a UTC time tag as a JSON model, with Gson using
 * the capitalized field names as keys. Only the country code and name can be read back. MCC, MNC,
 * the time tag and the Wi-Fi-only flag are set here and leave only through serialization.
 */
package com.sollaren.customappbuilder.models;

public class CarrierInfo extends BaseModel
{
    private String ISOCountryCode;
    private String MCC;
    private String MNC;
    private String Name;
    private CustomDateTime UtcTimeTag;
    private boolean WifiOnlyDevice;

    public String getISOCountryCode()
    {
        return ISOCountryCode;
    }

    public String getName()
    {
        return Name;
    }

    public void setISOCountryCode(String ISOCountryCode)
    {
        this.ISOCountryCode = ISOCountryCode;
    }

    public void setMCC(String MCC)
    {
        this.MCC = MCC;
    }

    public void setMNC(String MNC)
    {
        this.MNC = MNC;
    }

    public void setName(String name)
    {
        Name = name;
    }

    public void setUtcTimeTag(CustomDateTime utcTimeTag)
    {
        UtcTimeTag = utcTimeTag;
    }

    public void setWifiOnlyDevice(boolean wifiOnlyDevice)
    {
        WifiOnlyDevice = wifiOnlyDevice;
    }
}
