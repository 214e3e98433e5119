package com.sollaren.customappbuilder.models;

import com.google.gson.annotations.SerializedName;

/**
 * The company's payment setup: whether mobile payments are on, and the payment account that card
 * payments go to (the publishable key is what a card typed by hand is confirmed with).
 */
public class PaymentsSetupResponse extends BaseModel
{
    @SerializedName("MobilePaymentsEnabled")
    private boolean mobilePaymentsEnabled;
    @SerializedName("StripeAccountId")
    private String stripeAccountId;
    @SerializedName("StripePublishableKey")
    private String stripePublishableKey;

    public boolean isMobilePaymentsEnabled()
    {
        return mobilePaymentsEnabled;
    }

    public String getStripeAccountId()
    {
        return stripeAccountId;
    }

    public String getStripePublishableKey()
    {
        return stripePublishableKey;
    }
}
