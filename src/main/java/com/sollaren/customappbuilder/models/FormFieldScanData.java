package com.sollaren.customappbuilder.models;

import java.io.Serializable;

/**
 * Value of a scan field entry.
 */
public class FormFieldScanData implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String ScanValue;

    public String getScanValue()
    {
        return ScanValue;
    }

    public void setScanValue(String scanValue)
    {
        ScanValue = scanValue;
    }
}
