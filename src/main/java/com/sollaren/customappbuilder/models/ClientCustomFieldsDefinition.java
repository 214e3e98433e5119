package com.sollaren.customappbuilder.models;

import java.util.Locale;

/**
 * Definition of an order's client custom fields, gated by an engine version.
 */
public class ClientCustomFieldsDefinition extends BaseModel
{
    private static final int SUPPORTED_ENGINE_VERSION = 1;

    private int EngineVersion;

    public String getEngineVersionsStr()
    {
        return String.format(Locale.US, "Supported: %d Actual: %d", SUPPORTED_ENGINE_VERSION, EngineVersion);
    }

    public boolean isEngineVersionSupported()
    {
        return EngineVersion <= SUPPORTED_ENGINE_VERSION;
    }
}
