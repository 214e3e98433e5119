/*
 * Stand-in for the card-reader SDK (com.stripe.stripeterminal, 2.x API as this app calls it),
 * which no registry serves; see Terminal.kt (README, "Stand-ins").
 * The parameters, their order and defaults are the ones ChargeJsonAdapter calls.
 */
package com.stripe.stripeterminal.external.models

import com.squareup.moshi.JsonClass

/** A charge made for a payment intent. */
@JsonClass(generateAdapter = true)
data class Charge(
    val id: String,
    val amount: Long = 0,
    val amountRefunded: Long = 0,
    val application: String? = null,
    val applicationFee: String? = null,
    val applicationFeeAmount: Long = 0,
    val balanceTransaction: String? = null,
    val captured: Boolean = false,
    val created: Long = 0,
    val currency: String? = null,
    val customer: String? = null,
    val description: String? = null,
    val dispute: String? = null,
    val failureCode: String? = null,
    val failureMessage: String? = null,
    val invoice: String? = null,
    val livemode: Boolean = false,
    val metadata: Map<String, String>? = null,
    val onBehalfOf: String? = null,
    val order: String? = null,
    val paid: Boolean = false,
    val paymentIntentId: String? = null,
    val paymentMethodId: String? = null,
    val paymentMethodDetails: PaymentMethodDetails? = null,
    val receiptEmail: String? = null,
    val receiptNumber: String? = null,
    val receiptUrl: String? = null,
    val refunded: Boolean = false,
    val review: String? = null,
    val statementDescriptor: String? = null,
    val status: String? = null,
    val transfer: String? = null,
    val transferGroup: String? = null
)
