/*
 * Builds the card reader list view model for a ViewModelProvider, giving it the context, the
 * Stripe manager obtained for that context, and the DataAccess singleton.
 */
package com.sollaren.customappbuilder.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.stripe.StripeManagerProvider

/**
 * Factory used to construct {@link CardReaderListFragmentViewModel}
 */

class CardReaderListViewModelFactory(private val context: Context) : ViewModelProvider.Factory
{
    // Ignores modelClass and always builds a CardReaderListFragmentViewModel, so callers must
    // request that type.
    override fun <T : ViewModel> create(modelClass: Class<T>): T
    {
        @Suppress("UNCHECKED_CAST")
        return CardReaderListFragmentViewModel(
            context,
            StripeManagerProvider.getStripeManager(context),
            DataAccess.getInstance())
                as T
    }
}
