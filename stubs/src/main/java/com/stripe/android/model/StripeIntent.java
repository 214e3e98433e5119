/*
 * Stand-in for stripe-android (com.stripe.android), whose artifact needs dependencies no registry
 * here serves; only what the app uses (README, "Stand-ins").
 */
package com.stripe.android.model;

/** An intent on the payment service. */
public interface StripeIntent {
    /** Null when the service did not say. */
    Status getStatus();

    enum Status {
        /** The card is authorized; the amount is taken when the app's server captures it. */
        RequiresCapture,
        /** The amount has been taken. */
        Succeeded
    }
}
