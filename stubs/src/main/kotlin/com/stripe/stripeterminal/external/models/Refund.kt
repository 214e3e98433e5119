/*
 * Stand-in for the card-reader SDK (com.stripe.stripeterminal, 2.x API as this app calls it),
 * which no registry serves; see Terminal.kt (README, "Stand-ins").
 * The parameters and their order are the ones RefundJsonAdapter calls.
 */
package com.stripe.stripeterminal.external.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Refund(
    val id: String,
    val amount: Long?,
    val chargeId: String?,
    val currency: String?,
    val description: String?,
    val metadata: Map<String, String>?,
    val paymentIntentId: String?,
    val reason: String?,
    val status: String?,
    val balanceTransaction: String?,
    val failureBalanceTransaction: String?,
    val failureReason: String?,
    val receiptNumber: String?,
    val sourceTransferReversal: String?,
    val transferReversal: String?
)
