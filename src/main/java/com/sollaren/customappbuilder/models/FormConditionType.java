package com.sollaren.customappbuilder.models;

/**
 * Condition kinds keyed by name in the form definition's Conditions maps.
 */
public enum FormConditionType
{
    Hidden
}
