package com.sollaren.customappbuilder.models;

/**
 * Body of a payment intent update. Field names are the JSON keys.
 */
public class PaymentsStripeIntentUpdate extends BaseModel
{
    private int UpdateType;
    private String Param;
    private String Description;

    public PaymentsStripeIntentUpdate(int updateType, String param, String description)
    {
        UpdateType = updateType;
        Param = param;
        Description = description;
    }
}
