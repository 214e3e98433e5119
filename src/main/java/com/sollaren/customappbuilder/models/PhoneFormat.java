package com.sollaren.customappbuilder.models;

/**
 * Phone number formatting of a form field; read by name from the form definition.
 */
public enum PhoneFormat
{
    US,
    International
}
