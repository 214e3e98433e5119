package com.sollaren.customappbuilder.models;

/**
 * Body of a new card payment intent: the amount in cents, its currency, whether the card is kept
 * for later payments, and what is paid for (entity type 0 = form or transfer, 1 = order, and its
 * id). Field names are the JSON keys.
 */
public class PaymentsStripeIntentRequest extends BaseModel
{
    private int Amount;
    private String Currency;
    private boolean SetupFutureUsage;
    private int EntityType;
    private long EntityId;
    private String ReceiptEmail;

    public PaymentsStripeIntentRequest(int amount, String currency, boolean setupFutureUsage, int entityType, long entityId, String receiptEmail)
    {
        Amount = amount;
        Currency = currency;
        SetupFutureUsage = setupFutureUsage;
        EntityType = entityType;
        EntityId = entityId;
        ReceiptEmail = receiptEmail;
    }
}
