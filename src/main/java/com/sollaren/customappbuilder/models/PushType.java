package com.sollaren.customappbuilder.models;

/**
 * The pushType value of a push payload, matched by name.
 */
public enum PushType
{
    Message,
    Order,
    FormRouting,
    GpsSchema,
    Modules
}
