/*
 * Request model carrying a list of string ids for an order job, along with the order id, the job
 * id and two CustomDateTime timestamps. Fields are filled through setters, and only OrderCreated
 * can be read back here.
 */
package com.sollaren.customappbuilder.models;

import java.util.List;

public class OrderBinaryUrlRequest extends BaseModel
{
    private List<String> Ids;
    private long OrderId;
    private long OrderJobId;
    private CustomDateTime OrderCreated;
    private CustomDateTime Created;

    public OrderBinaryUrlRequest()
    {
    }

    public CustomDateTime getOrderCreated()
    {
        return OrderCreated;
    }

    public void setCreated(CustomDateTime created)
    {
        Created = created;
    }

    public void setIds(List<String> ids)
    {
        Ids = ids;
    }

    public void setOrderCreated(CustomDateTime orderCreated)
    {
        OrderCreated = orderCreated;
    }

    public void setOrderId(long orderId)
    {
        OrderId = orderId;
    }

    public void setOrderJobId(long orderJobId)
    {
        OrderJobId = orderJobId;
    }
}
