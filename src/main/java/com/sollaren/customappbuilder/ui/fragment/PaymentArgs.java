package com.sollaren.customappbuilder.ui.fragment;

import com.sollaren.customappbuilder.models.BaseModel;
import com.google.gson.annotations.SerializedName;

/**
 * What PaymentActivity is started with: the form's payment amount, as a number, in cents and as
 * shown, its currency's ISO code, and what is paid for (entityType 0 = form or transfer, by form
 * header id; 1 = order, by order job status id).
 */
public class PaymentArgs extends BaseModel
{
    @SerializedName("Amount")
    private double amount;
    @SerializedName("AmountCents")
    private int amountCents;
    @SerializedName("AmountFormatted")
    private String amountFormatted;
    @SerializedName("CurrencyCode")
    private String currencyCode;
    @SerializedName("EntityType")
    private int entityType;
    @SerializedName("EntityId")
    private long entityId;

    public PaymentArgs(double amount, int amountCents, String amountFormatted, String currencyCode, int entityType, long entityId)
    {
        this.amount = amount;
        this.amountCents = amountCents;
        this.amountFormatted = amountFormatted;
        this.currencyCode = currencyCode;
        this.entityType = entityType;
        this.entityId = entityId;
    }

    public double getAmount()
    {
        return amount;
    }

    public int getAmountCents()
    {
        return amountCents;
    }

    public String getAmountFormatted()
    {
        return amountFormatted;
    }

    public String getCurrencyCode()
    {
        return currencyCode;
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
