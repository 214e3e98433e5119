package com.sollaren.customappbuilder.models;

/**
 * Stored by name in the order job and transfer form tables.
 */
public enum SyncStatusType
{
    New,
    Read,
    Removed,
    Updated,
    UpdatedSilent
}
