package com.sollaren.customappbuilder.ui.activity;

/**
 * Callbacks from the payment screens to PaymentActivity, each of which ends the payment.
 */
public interface PaymentActivityListener
{
    void onPaymentCancel();

    /** The user chose to send the form without taking the payment */
    void onPaymentSkip();

    /** The amount cannot be collected (zero, or outside the range a card payment takes) */
    void onPaymentUndefined();

    /** The payment was collected; paymentId is the server's id for it */
    void onPaymentSuccess(long paymentId);
}
