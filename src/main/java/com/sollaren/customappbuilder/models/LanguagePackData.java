package com.sollaren.customappbuilder.models;

public class LanguagePackData extends BaseModel
{
    private LanguagePack LanguagePack;

    public LanguagePack getLanguagePack()
    {
        return LanguagePack;
    }
}
