/*
 * Lists the fourteen kinds of value a form field can hold.
 */
package com.sollaren.customappbuilder.models;

public enum FieldDataType
{
    Text,
    Int,
    Decimal,
    Boolean,
    Section,
    Picture,
    Currency,
    DateTime,
    Location,
    Audio,
    Scan,
    Duration,
    NFC,
    Attachment
}
