/*
 * Stand-in for stripe-android (com.stripe.android), whose artifact needs dependencies no registry
 * here serves; only what the app uses (README, "Stand-ins"). There is no payment service here, so
 * confirming a payment is simulated, with no network: the library's round trip through an activity
 * becomes a result handed to the fragment's onActivityResult on the main Looper, which the app
 * passes back to onPaymentResult. The confirmation fails when the publishable key is missing, the
 * client secret is not a payment intent's ("pi_..._secret_..."), the intent was already confirmed
 * (in this process) or the card has expired; else the card is authorized (RequiresCapture: the
 * app's server creates its intents for manual capture and captures them).
 */
package com.stripe.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import com.stripe.android.exception.StripeException;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.StripeIntent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/** Confirms payment intents with a card typed in by hand. */
public class Stripe {
    private static final int PAYMENT_REQUEST_CODE = 4501;
    private static final String EXTRA_STATUS = "com.stripe.android.status";
    private static final String EXTRA_ERROR_TYPE = "com.stripe.android.error_type";
    private static final String EXTRA_ERROR_CODE = "com.stripe.android.error_code";
    private static final String EXTRA_ERROR_MESSAGE = "com.stripe.android.error_message";

    /** The payment intents confirmed so far, by id: the simulated service's record. */
    private static final Set<String> confirmedIntents = new HashSet<>();

    private final String publishableKey;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** stripeAccountId (the connected account, or null) is kept for the API: one account here. */
    public Stripe(Context context, String publishableKey, String stripeAccountId) {
        this.publishableKey = publishableKey;
    }

    /**
     * Confirms the payment; the result comes to fragment's onActivityResult(requestCode,
     * resultCode, data), for {@link #onPaymentResult}. fragment is an AndroidX Fragment (typed
     * Object because stubs/ compiles without the AndroidX classes).
     */
    public void confirmPayment(Object fragment, ConfirmPaymentIntentParams params) {
        Method onActivityResult;
        try {
            onActivityResult = fragment.getClass().getMethod("onActivityResult", int.class, int.class, Intent.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("Not a fragment: " + fragment, e);
        }
        Intent data = confirm(params);
        handler.post(() -> {
            try {
                onActivityResult.invoke(fragment, PAYMENT_REQUEST_CODE, Activity.RESULT_OK, data);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Hands the result of {@link #confirmPayment} to callback; false, with no call, when requestCode
     * and data are not such a result.
     */
    public boolean onPaymentResult(int requestCode, Intent data, ApiResultCallback<PaymentIntentResult> callback) {
        if (requestCode != PAYMENT_REQUEST_CODE || data == null
                || (!data.hasExtra(EXTRA_STATUS) && !data.hasExtra(EXTRA_ERROR_MESSAGE))) {
            return false;
        }
        String status = data.getStringExtra(EXTRA_STATUS);
        if (status != null) {
            callback.onSuccess(new PaymentIntentResult(new PaymentIntent(StripeIntent.Status.valueOf(status))));
        } else {
            StripeError error = new StripeError(data.getStringExtra(EXTRA_ERROR_TYPE),
                    data.getStringExtra(EXTRA_ERROR_CODE), data.getStringExtra(EXTRA_ERROR_MESSAGE));
            callback.onError(new ConfirmException(error));
        }
        return true;
    }

    /** The simulated service's answer, as the result data. */
    private Intent confirm(ConfirmPaymentIntentParams params) {
        String clientSecret = params.getClientSecret();
        int secret = clientSecret == null ? -1 : clientSecret.indexOf("_secret_");
        String intentId = secret > 3 && clientSecret.startsWith("pi_") ? clientSecret.substring(0, secret) : null;
        if (publishableKey == null || publishableKey.trim().isEmpty()) {
            return error("invalid_request_error", "api_key_missing", "No publishable key was given.");
        }
        if (intentId == null) {
            return error("invalid_request_error", "resource_missing", "No such payment intent: " + clientSecret);
        }
        if (params.getPaymentMethodCreateParams().isExpiredAt(System.currentTimeMillis())) {
            return error("card_error", "expired_card", "Your card has expired.");
        }
        synchronized (confirmedIntents) {
            if (!confirmedIntents.add(intentId)) {
                return error("invalid_request_error", "payment_intent_unexpected_state",
                        "The payment intent " + intentId + " has already been confirmed.");
            }
        }
        return new Intent().putExtra(EXTRA_STATUS, StripeIntent.Status.RequiresCapture.name());
    }

    private static Intent error(String type, String code, String message) {
        return new Intent()
                .putExtra(EXTRA_ERROR_TYPE, type)
                .putExtra(EXTRA_ERROR_CODE, code)
                .putExtra(EXTRA_ERROR_MESSAGE, message);
    }

    /** A confirmation the service refused. */
    private static final class ConfirmException extends StripeException {
        ConfirmException(StripeError error) {
            super(error, error.getMessage(), null);
        }
    }
}
