/*
 * Runs a manual card entry payment through the Stripe manager and reports progress to the UI as
 * observable status and message values. startPayment moves the status to PROCESSING_PAYMENT and
 * then, inside a coroutine, to PAYMENT_PAST_CANCEL. It runs the payment with any payment intent
 * info saved earlier and a callback that stores new info, then clears the saved info on success.
 * The activity result is handled separately by processPaymentResults, the only path that sets
 * PAYMENT_SUCCESSFUL. Both methods set PAYMENT_FAILED and a localized message for the exceptions
 * they catch.
 */
package com.sollaren.customappbuilder.ui.viewmodel

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.models.PaymentIntentInfo
import com.sollaren.customappbuilder.stripe.StripeManager
import com.att.workforcemanager.sec.R
import com.stripe.android.exception.StripeException
import com.stripe.android.view.CardInputWidget
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.IOException

/**
 * ViewModel for {@link ManualEntryPaymentFragment}
 */

class ManualEntryPaymentFragmentViewModel(
    private val context: Context,
    private val stripeManager: StripeManager,
    private val dataAccess: IDataAccess
) : ViewModel()
{

    companion object
    {
        private val logger: Logger = LoggerFactory.getLogger(ManualEntryPaymentFragmentViewModel::class.java)
    }

    enum class Status
    {
        IDLE, PROCESSING_PAYMENT, PAYMENT_PAST_CANCEL, PAYMENT_SUCCESSFUL, PAYMENT_FAILED
    }

    /**
     * The backing values are private, so only this class changes state while the UI observes the
     * read-only views.
     */
    private val _status = MutableLiveData<Status>()
    val status: LiveData<Status> = _status

    private val _message = MutableLiveData<String>()
    val message: LiveData<String> = _message

    // ID returned by the Stripe manager for the last successful payment; 0 until then
    var paymentId: Long = 0

    // Indicates if a payment is in progress and is past the stage where it can be cancelled
    var paymentInProgress: Boolean = false

    init
    {
        // Seeds status and message so observers receive IDLE and an empty message before any
        // payment starts.
        resetState()
    }

    fun resetState()
    {
        _status.value = Status.IDLE
        _message.value = ""
    }

    /**
     * Passes the request code and result intent to the Stripe manager. A normal return marks the
     * payment successful, while a StripeException or IllegalStateException marks it failed and
     * clears paymentInProgress.
     */
    fun processPaymentResults(requestCode: Int, intent: Intent?)
    {
        logger.debug("processPaymentResults(): Enter")

        viewModelScope.launch {
            try
            {
                stripeManager.processPaymentResults(requestCode, intent)
                logger.debug("processPaymentResults(): Successful")
                _status.value = Status.PAYMENT_SUCCESSFUL
                _message.value = context.getString(R.string.payment_successful)
            }
            catch(e: StripeException)
            {
                logger.error("processPaymentResults(): ", e)
                _status.value = Status.PAYMENT_FAILED
                // stripeError can be null, so the detail passed to the format string can be null.
                _message.value = context.getString(R.string.payment_failed2, e.stripeError?.message)
                paymentInProgress = false
            }
            catch(e: IllegalStateException)
            {
                logger.error("processPaymentResults(): ", e)
                _status.value = Status.PAYMENT_FAILED
                _message.value = context.getString(R.string.payment_failed2, e.message)
                paymentInProgress = false
            }
        }
    }

    /**
     * Call from the main thread: status and message are set synchronously before the coroutine
     * starts, and viewModelScope runs on the main dispatcher, where LiveData value assignment is
     * allowed.
     */
    fun startPayment(
        amount: Int,
        currencyCode: String,
        entityType: Int,
        entityId: Long,
        receiptEmail: String?,
        fragment: Fragment,
        cardInputWidget: CardInputWidget)
    {
        logger.debug("startPayment(): Enter")

        _status.value = Status.PROCESSING_PAYMENT
        _message.value = context.getString(R.string.processing_payment)

        viewModelScope.launch {
            try
            {
                // Replaces PROCESSING_PAYMENT as soon as the coroutine runs; from this point the
                // payment counts as past the point where it can be cancelled.
                _status.value = Status.PAYMENT_PAST_CANCEL
                paymentInProgress = true
                // Info saved by an earlier attempt is handed to the Stripe manager, and the
                // callback lets the manager store new info through dataAccess.
                val paymentIntentInfo: PaymentIntentInfo? = dataAccess.getPaymentIntentInfo()
                val callback = { info: PaymentIntentInfo? -> dataAccess.savePaymentIntentInfo(info) }
                paymentId = stripeManager.startPayment(
                    amount,
                    currencyCode,
                    entityType,
                    entityId,
                    receiptEmail,
                    fragment,
                    cardInputWidget,
                    paymentIntentInfo,
                    callback
                )

                logger.debug("startPayment(): Payment successful")
                // Clears the saved intent info only after a normal return, so an attempt that
                // throws leaves it in place for the next call to pick up.
                dataAccess.savePaymentIntentInfo(null)
            }
            catch(e: IllegalArgumentException)
            {
                // An IllegalArgumentException is reported as missing card details, not with its
                // own message.
                logger.error("startPayment(): ", e)
                _status.value = Status.PAYMENT_FAILED
                _message.value = context.getString(R.string.card_details_missing)
                paymentInProgress = false
            }
            catch(e: IOException)
            {
                logger.error("startPayment(): ", e)
                _status.value = Status.PAYMENT_FAILED
                _message.value = context.getString(R.string.payment_failed2, e.message)
                paymentInProgress = false
            }
        }
    }
}
