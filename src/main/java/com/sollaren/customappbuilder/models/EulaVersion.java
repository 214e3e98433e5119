package com.sollaren.customappbuilder.models;

public class EulaVersion extends BaseModel
{
    private int EULAVersion;

    public void setEULAVersion(int eulaVersion)
    {
        EULAVersion = eulaVersion;
    }
}
