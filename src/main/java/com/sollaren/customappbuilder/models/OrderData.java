package com.sollaren.customappbuilder.models;

import java.util.List;

public class OrderData extends BaseModel
{
    private List<OrderDataItem> Orders;

    public List<OrderDataItem> getOrders()
    {
        return Orders;
    }
}
