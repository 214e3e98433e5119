package com.sollaren.customappbuilder.models;

/**
 * Text entry kind of a form field; read by name from the form definition.
 */
public enum TextEntryType
{
    Alpha
}
