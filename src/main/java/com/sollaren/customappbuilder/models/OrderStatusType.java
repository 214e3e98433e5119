package com.sollaren.customappbuilder.models;

/**
 * Read by name from the order status definitions; only Complete and Cancelled are final.
 */
public enum OrderStatusType
{
    Complete,
    Cancelled
}
