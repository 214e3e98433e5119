package com.sollaren.customappbuilder.ui.fragment

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * The arguments of PaymentSummaryFragment in the payment navigation graph (the collect-payment
 * and manual-entry destinations take the same ones). The Bundle keys are the graph's argument
 * names, the ones PaymentSummaryFragmentDirections writes.
 */
data class PaymentSummaryFragmentArgs(
    val amountInt: Int,
    val amountFormatted: String,
    val currencyCode: String,
    val entityType: Int,
    val entityId: Long
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putInt("amount_int", this.amountInt)
        result.putString("amount_formatted", this.amountFormatted)
        result.putString("currency_code", this.currencyCode)
        result.putInt("entity_type", this.entityType)
        result.putLong("entity_id", this.entityId)
        return result
    }

    companion object {
        /** Throws IllegalArgumentException when an argument is missing. */
        @JvmStatic
        fun fromBundle(bundle: Bundle): PaymentSummaryFragmentArgs {
            bundle.classLoader = PaymentSummaryFragmentArgs::class.java.classLoader
            for (key in arrayOf("amount_int", "amount_formatted", "currency_code", "entity_type", "entity_id")) {
                if (!bundle.containsKey(key)) {
                    throw IllegalArgumentException("Required argument \"$key\" is missing and does not have an android:defaultValue")
                }
            }
            val amountFormatted = bundle.getString("amount_formatted")
                ?: throw IllegalArgumentException("Argument \"amount_formatted\" is marked as non-null but was passed a null value.")
            val currencyCode = bundle.getString("currency_code")
                ?: throw IllegalArgumentException("Argument \"currency_code\" is marked as non-null but was passed a null value.")
            return PaymentSummaryFragmentArgs(bundle.getInt("amount_int"), amountFormatted, currencyCode,
                bundle.getInt("entity_type"), bundle.getLong("entity_id"))
        }
    }
}
