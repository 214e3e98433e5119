/*
 * Lists the twenty-one kinds of input control a form field can use, from text boxes to NFC and
 * attachments.
 */
package com.sollaren.customappbuilder.models;

public enum FieldControlType
{
    TextBox,
    Label,
    Number,
    RadioButton,
    CheckBox,
    StaticDropDown,
    DynamicDropDown,
    Camera,
    Signature,
    Drawing,
    Email,
    Phone,
    DateTime,
    Repeatable,
    Table,
    Audio,
    Scan,
    CustomList,
    Duration,
    NFC,
    Attachment
}
