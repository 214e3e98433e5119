/*
 * Builds the navigation action from the payment summary screen to payment collection. The action
 * carries the amount as an integer and as formatted text, plus the currency code and the entity
 * type and id. Callers use the companion factory, which wraps the values in a private data class.
 * The navigation component reads the class's action id and asks it for an argument Bundle when it
 * navigates.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.os.Bundle
import androidx.navigation.NavDirections
import com.att.workforcemanager.sec.R

class PaymentSummaryFragmentDirections private constructor() {
    private data class ActionToCollectPayment(
        val amountInt: Int,
        val amountFormatted: String,
        val currencyCode: String,
        val entityType: Int,
        val entityId: Long
    ) : NavDirections {
        override val actionId: Int = R.id.action_to_collect_payment
        /**
         * Builds a new Bundle on each read from the immutable constructor values. The string keys
         * are the only link to whatever reads these arguments, so renaming one breaks that lookup.
         */
        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putInt("amount_int", this.amountInt)
                result.putString("amount_formatted", this.amountFormatted)
                result.putString("currency_code", this.currencyCode)
                result.putInt("entity_type", this.entityType)
                result.putLong("entity_id", this.entityId)
                return result
            }
    }

    companion object {
        fun actionToCollectPayment(
            amountInt: Int,
            amountFormatted: String,
            currencyCode: String,
            entityType: Int,
            entityId: Long
        ): NavDirections = ActionToCollectPayment(amountInt, amountFormatted, currencyCode, entityType, entityId)
    }
}
