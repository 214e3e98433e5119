package com.sollaren.customappbuilder.models;

/**
 * Stored by name in the messages table.
 */
public enum MessageType
{
    Incoming,
    Sent
}
