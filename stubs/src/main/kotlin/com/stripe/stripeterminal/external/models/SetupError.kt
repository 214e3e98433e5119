/*
 * Stand-in for the card-reader SDK (com.stripe.stripeterminal, 2.x API as this app calls it),
 * which no registry serves; see Terminal.kt (README, "Stand-ins").
 * The parameters and their order are the ones SetupErrorJsonAdapter calls.
 */
package com.stripe.stripeterminal.external.models

import com.squareup.moshi.JsonClass

/** Why saving a payment method failed. */
@JsonClass(generateAdapter = true)
data class SetupError(
    val code: String?,
    val declineCode: String?,
    val docUrl: String?,
    val message: String?,
    val param: String?,
    val paymentMethod: PaymentMethod?,
    val paymentMethodType: String?,
    val type: SetupErrorType
)
