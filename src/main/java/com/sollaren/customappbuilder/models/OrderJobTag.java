package com.sollaren.customappbuilder.models;

/**
 * Identifies the order job and status whose form is being filled in.
 */
public class OrderJobTag
{
    private long orderJobId;
    private int statusIndex;

    public static OrderJobTag create(long orderJobId, int statusIndex)
    {
        OrderJobTag tag = new OrderJobTag();
        tag.orderJobId = orderJobId;
        tag.statusIndex = statusIndex;
        return tag;
    }

    public long getOrderJobId()
    {
        return orderJobId;
    }

    public int getStatusIndex()
    {
        return statusIndex;
    }
}
