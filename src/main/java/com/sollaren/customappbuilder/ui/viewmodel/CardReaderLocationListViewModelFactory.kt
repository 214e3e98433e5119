/*
 * Builds the card reader location list view model for a ViewModelProvider, supplying the context
 * and the Stripe manager for it, with no DataAccess.
 */
package com.sollaren.customappbuilder.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.sollaren.customappbuilder.stripe.StripeManagerProvider

/**
 * Factory used to construct {@link CardReaderLocationListFragmentViewModel}
 */

class CardReaderLocationListViewModelFactory(private val context: Context) : ViewModelProvider.Factory
{
    // Ignores modelClass and always builds a CardReaderLocationListFragmentViewModel, so callers
    // must request that type.
    override fun <T : ViewModel> create(modelClass: Class<T>): T
    {
        @Suppress("UNCHECKED_CAST")
        return CardReaderLocationListFragmentViewModel(
            context,
            StripeManagerProvider.getStripeManager(context))
                as T
    }
}
