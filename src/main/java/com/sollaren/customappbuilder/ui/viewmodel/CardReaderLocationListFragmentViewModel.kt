package com.sollaren.customappbuilder.ui.viewmodel

import android.content.Context
import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollaren.customappbuilder.stripe.StripeManager
import com.att.workforcemanager.sec.R
import com.stripe.stripeterminal.external.models.Address
import com.stripe.stripeterminal.external.models.TerminalException
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * ViewModel for {@link CardReaderLocationListFragment}: the locations a card reader can be
 * registered to.
 */

class CardReaderLocationListFragmentViewModel(
    private val context: Context,
    private val stripeManager: StripeManager
) : ViewModel()
{
    companion object
    {
        private val logger: Logger = LoggerFactory.getLogger(CardReaderLocationListFragmentViewModel::class.java)
    }

    private val locations = MutableLiveData<List<CardReaderLocation>>()

    fun locations(): LiveData<List<CardReaderLocation>> = locations

    /**
     * Lists the locations again. A failure is shown and gives an empty list.
     */
    fun refresh()
    {
        viewModelScope.launch {
            locations.value = try
            {
                stripeManager.getLocations().mapNotNull { location ->
                    location.id?.let { id ->
                        CardReaderLocation(location.displayName ?: id, formatAddress(location.address), id)
                    }
                }
            }
            catch (e: TerminalException)
            {
                logger.error("refresh(): ", e)
                Toast.makeText(context, context.getString(R.string.card_reader_locations_error, e.errorMessage),
                    Toast.LENGTH_LONG).show()
                emptyList()
            }
        }
    }

    private fun formatAddress(address: Address?): String?
    {
        return address?.let {
            listOfNotNull(it.line1, it.line2, it.city, it.state, it.postalCode, it.country)
                .filter { part -> part.isNotBlank() }
                .joinToString(", ")
                .ifEmpty { null }
        }
    }
}
