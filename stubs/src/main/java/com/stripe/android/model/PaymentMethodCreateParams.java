/*
 * Stand-in for stripe-android (com.stripe.android), whose artifact needs dependencies no registry
 * here serves; only what the app uses (README, "Stand-ins").
 */
package com.stripe.android.model;

import java.util.Calendar;

/** A card to pay with, as typed in; see CardInputWidget for the checks it has passed. */
public class PaymentMethodCreateParams {
    private final String number;
    private final int expiryMonth;
    private final int expiryYear;
    private final String cvc;

    public PaymentMethodCreateParams(String number, int expiryMonth, int expiryYear, String cvc) {
        this.number = number;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.cvc = cvc;
    }

    /** Whether the card is past the end of its expiry month at timeMillis. */
    public boolean isExpiredAt(long timeMillis) {
        Calendar end = Calendar.getInstance();
        end.clear();
        end.set(expiryYear, expiryMonth, 1); // months count from 0 here: the month after the expiry
        return timeMillis >= end.getTimeInMillis();
    }
}
