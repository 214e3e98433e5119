/*
 * Stand-in for stripe-android (com.stripe.android), whose artifact needs dependencies no registry
 * here serves; only what the app uses (README, "Stand-ins").
 */
package com.stripe.android.exception;

import com.stripe.android.StripeError;

/** A failed call to the payment service. */
public abstract class StripeException extends Exception {
    private final StripeError stripeError;

    protected StripeException(StripeError stripeError, String message, Throwable cause) {
        super(message, cause);
        this.stripeError = stripeError;
    }

    /** The service's own account of the error; null when it gave none. */
    public StripeError getStripeError() {
        return stripeError;
    }
}
