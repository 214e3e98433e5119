package com.sollaren.customappbuilder.models;

import java.util.Map;

/**
 * Translated caption and lookup values of one page or field.
 */
public class LanguagePackItem
{
    private String Caption;
    private Map<String, String> LookupValues;

    public String getCaption()
    {
        return Caption;
    }

    public Map<String, String> getLookupValues()
    {
        return LookupValues;
    }
}
