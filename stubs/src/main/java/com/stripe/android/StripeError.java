/*
 * Stand-in for stripe-android (com.stripe.android), whose artifact needs dependencies no registry
 * here serves; only what the app uses (README, "Stand-ins").
 */
package com.stripe.android;

/** An error answered by the payment service. */
public class StripeError {
    private final String type;
    private final String code;
    private final String message;

    public StripeError(String type, String code, String message) {
        this.type = type;
        this.code = code;
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
