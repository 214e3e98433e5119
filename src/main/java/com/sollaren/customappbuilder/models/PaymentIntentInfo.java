package com.sollaren.customappbuilder.models;

import com.google.gson.annotations.SerializedName;

/**
 * The payment intent of a payment that has not finished yet, kept so that another attempt for
 * the same form or order updates that intent rather than creating a second one.
 */
public class PaymentIntentInfo extends BaseModel
{
    @SerializedName("PaymentId")
    private long paymentId;
    @SerializedName("ClientSecret")
    private String clientSecret;
    @SerializedName("EntityType")
    private int entityType;
    @SerializedName("EntityId")
    private long entityId;

    public PaymentIntentInfo(long paymentId, String clientSecret, int entityType, long entityId)
    {
        this.paymentId = paymentId;
        this.clientSecret = clientSecret;
        this.entityType = entityType;
        this.entityId = entityId;
    }

    public long getPaymentId()
    {
        return paymentId;
    }

    public String getClientSecret()
    {
        return clientSecret;
    }

    public int getEntityType()
    {
        return entityType;
    }

    public long getEntityId()
    {
        return entityId;
    }
}
