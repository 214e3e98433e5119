package com.sollaren.customappbuilder.models;

/**
 * Whether a form field holds one value or a list of values; read by name from the form definition.
 */
public enum InstanceType
{
    SingleType,
    ArrayType
}
