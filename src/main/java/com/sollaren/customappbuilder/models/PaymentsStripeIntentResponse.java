package com.sollaren.customappbuilder.models;

import com.google.gson.annotations.SerializedName;

/**
 * A payment intent created or updated on the server: the server's payment id (used in the
 * update and capture URLs) and the intent's client secret.
 */
public class PaymentsStripeIntentResponse extends BaseModel
{
    @SerializedName("PaymentId")
    private long paymentId;
    @SerializedName("ClientSecret")
    private String clientSecret;

    public long getPaymentId()
    {
        return paymentId;
    }

    public String getClientSecret()
    {
        return clientSecret;
    }
}
