package com.sollaren.customappbuilder.models;

/**
 * The moduleAction value of a Modules push, matched by name.
 */
public enum ModuleUpdateActionType
{
    Refresh,
    Removed,
    Added,
    Updated
}
