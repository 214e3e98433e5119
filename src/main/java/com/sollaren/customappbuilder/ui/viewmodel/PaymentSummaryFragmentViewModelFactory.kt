package com.sollaren.customappbuilder.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.sollaren.customappbuilder.stripe.StripeManagerProvider

/**
 * Factory used to construct {@link PaymentSummaryFragmentViewModel}
 */

class PaymentSummaryFragmentViewModelFactory(private val context: Context) : ViewModelProvider.Factory
{
    override fun <T : ViewModel> create(modelClass: Class<T>): T
    {
        @Suppress("UNCHECKED_CAST")
        return PaymentSummaryFragmentViewModel(
            context,
            StripeManagerProvider.getStripeManager(context))
                as T
    }
}
