package com.sollaren.customappbuilder.ui.viewmodel

import android.Manifest
import android.content.Context
import android.location.LocationManager
import androidx.core.location.LocationManagerCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollaren.customappbuilder.stripe.StripeManager
import com.sollaren.customappbuilder.transport.TransportRetryPolicy
import com.sollaren.customappbuilder.utilities.NetworkMonitor
import com.sollaren.customappbuilder.utilities.PermissionManager
import com.stripe.stripeterminal.external.models.TerminalException
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * ViewModel for {@link PaymentSummaryFragment}: before a payment is collected, checks that the
 * device can take one (network, location for the card reader) and that the company's payments
 * are set up on the server.
 */

class PaymentSummaryFragmentViewModel(
    private val context: Context,
    private val stripeManager: StripeManager
) : ViewModel()
{
    companion object
    {
        private val logger: Logger = LoggerFactory.getLogger(PaymentSummaryFragmentViewModel::class.java)
    }

    /**
     * collectPayment goes to SHOW_PROGRESS_DIALOG while the server is asked, then to SUCCESS or
     * one of the errors; the checks done before asking go straight to their error.
     */
    enum class Status
    {
        IDLE, SHOW_PROGRESS_DIALOG, SUCCESS, LOCATION_NOT_ENABLED, LOCATION_PERMISSION_NOT_GRANTED,
        PAYMENTS_NOT_ENABLED, STRIPE_ACCOUNT_NOT_VALID, HANDSET_API_ERROR, NETWORK_CONNECTION_NOT_AVAILABLE,
        ERROR_FETCHING_ACCOUNT_INFO
    }

    private val _status = MutableLiveData<Status>()
    val status: LiveData<Status> = _status

    private var errorMessage: String = ""

    /** The text for HANDSET_API_ERROR */
    fun getErrorMessage(): String = errorMessage

    /**
     * Called each time the screen is shown. A status left from before (SUCCESS when coming back
     * from collecting, or an error already shown) is not acted on again.
     */
    fun initialize()
    {
        if (_status.value != null)
        {
            _status.value = Status.IDLE
        }
    }

    fun collectPayment()
    {
        logger.debug("collectPayment(): Enter")

        if (!NetworkMonitor.getInstance().isNetworkDataAvailable)
        {
            _status.value = Status.NETWORK_CONNECTION_NOT_AVAILABLE
            return
        }

        // The card-reader SDK needs the location permission and location turned on
        if (!PermissionManager.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION))
        {
            _status.value = Status.LOCATION_PERMISSION_NOT_GRANTED
            return
        }

        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        if (locationManager == null || !LocationManagerCompat.isLocationEnabled(locationManager))
        {
            _status.value = Status.LOCATION_NOT_ENABLED
            return
        }

        _status.value = Status.SHOW_PROGRESS_DIALOG
        viewModelScope.launch {
            _status.value = try
            {
                stripeManager.initTerminal()
                val setup = stripeManager.getPaymentsSetup()
                when
                {
                    !setup.isMobilePaymentsEnabled -> Status.PAYMENTS_NOT_ENABLED
                    setup.stripeAccountId.isNullOrEmpty() -> Status.STRIPE_ACCOUNT_NOT_VALID
                    else -> Status.SUCCESS
                }
            }
            catch (e: StripeManager.PaymentRequestException)
            {
                logger.error("collectPayment(): ", e)
                val transportError = e.transportError
                when
                {
                    transportError == null -> Status.ERROR_FETCHING_ACCOUNT_INFO
                    transportError.isMobilePaymentsFeatureNotEnabled -> Status.PAYMENTS_NOT_ENABLED
                    transportError.isStripAccountIdIsEmpty -> Status.STRIPE_ACCOUNT_NOT_VALID
                    TransportRetryPolicy.isNetworkException(transportError.exception) ->
                        Status.NETWORK_CONNECTION_NOT_AVAILABLE
                    else ->
                    {
                        errorMessage = transportError.toString()
                        Status.HANDSET_API_ERROR
                    }
                }
            }
            catch (e: TerminalException)
            {
                logger.error("collectPayment(): ", e)
                errorMessage = e.errorMessage ?: e.toString()
                Status.HANDSET_API_ERROR
            }
        }
    }
}
