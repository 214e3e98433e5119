/*
 * Carries an order job status change together with its filled-in status form and optional payment
 * details. Callers fill the object through setters. Only the payment values can be read back.
 */
package com.sollaren.customappbuilder.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OrderJobStatusFormUpdateData extends BaseModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private long OrderId, OrderJobId, OrderJobStatusId;
    @SerializedName("PaymentAmount")
    private Double paymentAmount;
    @SerializedName("PaymentCurrencyCode")
    private String paymentCurrencyCode;
    @SerializedName("PaymentId")
    private Long paymentId;
    @SerializedName("PaymentStatus")
    private Integer paymentStatus;
    private OrderFormData StatusFormData;
    /**
     * Boxed, so a status index can be left unset (null) rather than defaulting to 0.
     */
    private Integer StatusIndex;
    private CustomDateTime StatusStartUTC;

    public Double getPaymentAmount() {
        return paymentAmount;
    }

    public String getPaymentCurrencyCode() {
        return paymentCurrencyCode;
    }

    public Long getPaymentId() {
        return paymentId;
    }

    public Integer getPaymentStatus() {
        return paymentStatus;
    }

    public void setOrderId(long orderId) {
        OrderId = orderId;
    }

    public void setOrderJobId(long orderJobId) {
        OrderJobId = orderJobId;
    }

    public void setOrderJobStatusId(long orderJobStatusId) {
        OrderJobStatusId = orderJobStatusId;
    }

    public void setPaymentAmount(Double paymentAmount) {
        this.paymentAmount = paymentAmount;
    }

    public void setPaymentCurrencyCode(String paymentCurrencyCode) {
        this.paymentCurrencyCode = paymentCurrencyCode;
    }

    public void setPaymentId(Long paymentId) {
        this.paymentId = paymentId;
    }

    public void setPaymentStatus(Integer paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public void setStatusFormData(OrderFormData statusFormData) {
        StatusFormData = statusFormData;
    }

    public void setStatusIndex(Integer statusIndex) {
        StatusIndex = statusIndex;
    }

    public void setStatusStartUTC(CustomDateTime statusStartUTC) {
        StatusStartUTC = statusStartUTC;
    }
}
