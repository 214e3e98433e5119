package com.sollaren.customappbuilder.models;

import com.google.gson.annotations.SerializedName;

/**
 * Connection token secret for the card reader SDK.
 */
public class PaymentsStripeTokenResponse extends BaseModel
{
    @SerializedName(value = "secret", alternate = {"Secret"})
    private String secret;

    public String getSecret()
    {
        return secret;
    }
}
