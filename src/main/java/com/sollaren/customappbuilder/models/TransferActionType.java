package com.sollaren.customappbuilder.models;

/**
 * Written and read by name in the Transfer part of submitted form data.
 */
public enum TransferActionType
{
    Submit,
    Transfer,
    Decline,
    Cancel,
    Complete
}
