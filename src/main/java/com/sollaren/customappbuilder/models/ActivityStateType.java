package com.sollaren.customappbuilder.models;

/**
 * Sent by constant name in LocationData JSON.
 */
public enum ActivityStateType
{
    Moving,
    Still
}
