package com.sollaren.customappbuilder.models;

/**
 * Scan text validation of ScanParameters, read by name from the form definition.
 */
public enum ValidationTypes
{
    None,
    StartsWith,
    EndsWith,
    Contains
}
