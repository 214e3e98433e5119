package com.sollaren.customappbuilder.models;

import java.io.Serializable;

/**
 * Scan rules of a scan field. A TextLength of -1 accepts any length.
 */
public class ScanParameters implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int TextLength = -1;
    private ValidationTypes ValidationType = ValidationTypes.None;
    private String ValidationText;
    private boolean AllowManualEntry;

    public boolean getAllowManualEntry()
    {
        return AllowManualEntry;
    }

    public int getTextLength()
    {
        return TextLength;
    }

    public String getValidationText()
    {
        return ValidationText;
    }

    public ValidationTypes getValidationType()
    {
        return ValidationType;
    }

    public void setAllowManualEntry(boolean allowManualEntry)
    {
        AllowManualEntry = allowManualEntry;
    }

    public void setValidationType(ValidationTypes validationType)
    {
        ValidationType = validationType;
    }
}
