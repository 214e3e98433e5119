package com.sollaren.customappbuilder.models;

/**
 * Body of a new card payment intent. Field names are the JSON keys.
 */
public class PaymentsStripeIntentRequest extends BaseModel
{
    private int Type;
    private String Currency;
    private boolean CardSetup;
    private int InstallTotal;
    private long Amount;
    private String Description;

    public PaymentsStripeIntentRequest(int type, String currency, boolean cardSetup, int installTotal, long amount, String description)
    {
        Type = type;
        Currency = currency;
        CardSetup = cardSetup;
        InstallTotal = installTotal;
        Amount = amount;
        Description = description;
    }
}
