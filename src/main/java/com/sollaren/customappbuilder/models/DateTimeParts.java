package com.sollaren.customappbuilder.models;

/**
 * Which parts a DateTime form field holds. Gson reads and writes the constant names.
 */
public enum DateTimeParts
{
    Date,
    Time,
    DateTime
}
