package com.sollaren.customappbuilder.models;

/**
 * Read by name from the setup JSON and stored by name in the settings table.
 */
public enum HandsetSecurityLevelType
{
    Regular,
    Elevated
}
