package com.sollaren.customappbuilder.models;

/**
 * How a custom list filter whose form field is empty is treated; read by name from the form definition.
 */
public enum CustomListFilterMode
{
    NullFilterValueReturnsResults,
    NullFilterValueReturnsNoResults
}
