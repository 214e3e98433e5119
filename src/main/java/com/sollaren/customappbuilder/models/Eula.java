package com.sollaren.customappbuilder.models;

import java.io.Serializable;

/**
 * The end user licence agreement text and its version, which is sent back on acceptance.
 */
public class Eula extends BaseModel implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String Content;
    private int EULAVersion;

    public String getContent()
    {
        return Content;
    }

    public int getEULAVersion()
    {
        return EULAVersion;
    }
}
