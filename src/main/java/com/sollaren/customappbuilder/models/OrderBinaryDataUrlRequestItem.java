package com.sollaren.customappbuilder.models;

import java.util.List;

/**
 * The binaries of one order job in a BinaryDataUrlRequest. Field names are the JSON keys.
 */
public class OrderBinaryDataUrlRequestItem
{
    private long OrderJobId;
    private CustomDateTime OrderCreatedUtc;
    private List<String> BinaryIds;
    private int DataType;

    public void setBinaryIds(List<String> binaryIds)
    {
        BinaryIds = binaryIds;
    }

    public void setDataType(int dataType)
    {
        DataType = dataType;
    }

    public void setOrderCreatedUtc(CustomDateTime orderCreatedUtc)
    {
        OrderCreatedUtc = orderCreatedUtc;
    }

    public void setOrderJobId(long orderJobId)
    {
        OrderJobId = orderJobId;
    }
}
