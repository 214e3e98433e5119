package com.sollaren.customappbuilder.models;

import java.io.Serializable;

/**
 * Currency of a currency field. A field without one uses US dollars.
 */
public class Currency implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String ISOCode = "USD";
    private String CurrencySymbol = "$";

    public String getCurrencySymbol()
    {
        return CurrencySymbol;
    }

    public String getISOCode()
    {
        return ISOCode;
    }
}
