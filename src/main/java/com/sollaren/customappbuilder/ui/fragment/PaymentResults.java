package com.sollaren.customappbuilder.ui.fragment;

import com.sollaren.customappbuilder.models.BaseModel;
import com.google.gson.annotations.SerializedName;

/**
 * What PaymentActivity returns. Result RESULT_NO_PAYMENT carries the amount, currency and status;
 * RESULT_PAID also the server's payment id. The status goes on the form data as its
 * PaymentStatus, where 0 means paid.
 */
public class PaymentResults extends BaseModel
{
    public static final int RESULT_NO_PAYMENT = 1;
    public static final int RESULT_PAID = 2;

    public static final int PAYMENT_STATUS_PAID = 0;
    public static final int PAYMENT_STATUS_SKIPPED = 1;
    public static final int PAYMENT_STATUS_NOT_COLLECTABLE = 2;

    @SerializedName("Result")
    private int result;
    @SerializedName("Amount")
    private double amount;
    @SerializedName("CurrencyCode")
    private String currencyCode;
    @SerializedName("PaymentId")
    private Long paymentId;
    @SerializedName("PaymentStatus")
    private int paymentStatus;

    public PaymentResults(int result, double amount, String currencyCode, Long paymentId, int paymentStatus)
    {
        this.result = result;
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.paymentId = paymentId;
        this.paymentStatus = paymentStatus;
    }

    public int getResult()
    {
        return result;
    }

    public Double getAmount()
    {
        return amount;
    }

    public String getCurrencyCode()
    {
        return currencyCode;
    }

    public Long getPaymentId()
    {
        return paymentId;
    }

    public Integer getPaymentStatus()
    {
        return paymentStatus;
    }
}
