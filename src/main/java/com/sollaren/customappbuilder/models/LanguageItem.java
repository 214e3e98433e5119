package com.sollaren.customappbuilder.models;

/**
 * A selectable language: its display name and culture code, e.g. "es-MX".
 */
public class LanguageItem
{
    private final String name;
    private final String culture;

    public LanguageItem(String name, String culture)
    {
        this.name = name;
        this.culture = culture;
    }

    public String getCulture()
    {
        return culture;
    }

    public String getName()
    {
        return name;
    }

    /**
     * List adapters show the item by its toString.
     */
    @Override
    public String toString()
    {
        return name;
    }
}
