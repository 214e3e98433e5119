/*
 * Stand-in for stripe-android (com.stripe.android), whose artifact needs dependencies no registry
 * here serves; only what the app uses (README, "Stand-ins").
 */
package com.stripe.android;

import com.stripe.android.model.PaymentIntent;

/** The payment intent as a confirmation left it. */
public class PaymentIntentResult {
    private final PaymentIntent intent;

    public PaymentIntentResult(PaymentIntent intent) {
        this.intent = intent;
    }

    public PaymentIntent getIntent() {
        return intent;
    }
}
