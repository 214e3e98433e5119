/*
 * Stand-in for stripe-android (com.stripe.android), whose artifact needs dependencies no registry
 * here serves; only what the app uses (README, "Stand-ins").
 */
package com.stripe.android;

/** Gets the outcome of a call to the payment service. */
public interface ApiResultCallback<R> {
    void onSuccess(R result);

    void onError(Exception e);
}
