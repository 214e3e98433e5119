/*
 * Stand-in for the card-reader SDK (com.stripe.stripeterminal, 2.x API as this app calls it),
 * which no registry serves; see Terminal.kt (README, "Stand-ins").
 * The parameters, their order and defaults are the ones PaymentIntentJsonAdapter calls.
 */
package com.stripe.stripeterminal.external.models

import com.squareup.moshi.JsonClass
import com.stripe.stripeterminal.external.api.ApiError

/** A payment to be collected on a reader. Amounts are in the currency's smallest unit. */
@JsonClass(generateAdapter = true)
data class PaymentIntent(
    val id: String,
    val amount: Long = 0,
    val amountCapturable: Long = 0,
    val amountReceived: Long = 0,
    val application: String? = null,
    val applicationFeeAmount: Long = 0,
    val canceledAt: Long = 0,
    val cancellationReason: String? = null,
    val captureMethod: String? = null,
    val charges: ChargesList? = null,
    val clientSecret: String? = null,
    val confirmationMethod: String? = null,
    val created: Long = 0,
    val currency: String? = null,
    val customer: String? = null,
    val description: String? = null,
    val invoice: String? = null,
    val lastPaymentError: ApiError? = null,
    val livemode: Boolean = false,
    val metadata: Map<String, String>? = null,
    val onBehalfOf: String? = null,
    val paymentMethodId: String? = null,
    val receiptEmail: String? = null,
    val review: String? = null,
    val setupFutureUsage: String? = null,
    val statementDescriptor: String? = null,
    val status: PaymentIntentStatus? = null,
    val transferGroup: String? = null
)
