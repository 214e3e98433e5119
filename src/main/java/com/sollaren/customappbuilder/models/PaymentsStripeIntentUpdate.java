package com.sollaren.customappbuilder.models;

/**
 * Body of a payment intent update: the amount in cents, its currency, and the payment method
 * (the card read) when one was collected. Field names are the JSON keys.
 */
public class PaymentsStripeIntentUpdate extends BaseModel
{
    private int Amount;
    private String Currency;
    private String PaymentMethodId;

    public PaymentsStripeIntentUpdate(int amount, String currency, String paymentMethodId)
    {
        Amount = amount;
        Currency = currency;
        PaymentMethodId = paymentMethodId;
    }
}
