/*
 * Stand-in for the card-reader SDK (com.stripe.stripeterminal, 2.x API as this app calls it),
 * which no registry serves; see Terminal.kt (README, "Stand-ins").
 * The parameters, their order and defaults are the ones PaymentMethodJsonAdapter calls.
 */
package com.stripe.stripeterminal.external.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PaymentMethod(
    val id: String,
    val cardDetails: CardDetails? = null,
    val created: Long = 0,
    val customer: String? = null,
    val livemode: Boolean = false,
    val metadata: Map<String, String>? = null,
    val type: String? = null
)
