package com.sollaren.customappbuilder.ui.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.models.PaymentIntentInfo
import com.sollaren.customappbuilder.stripe.StripeManager
import com.att.workforcemanager.sec.R
import com.stripe.stripeterminal.external.models.TerminalException
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * ViewModel for {@link CardReaderStatusFragment}: shows the connected card reader and collects
 * the payment on it, passing on what the reader asks of the customer.
 */

class CardReaderStatusFragmentViewModel(
    private val context: Context,
    private val stripeManager: StripeManager,
    private val dataAccess: IDataAccess
) : ViewModel(), CardReaderListener
{
    companion object
    {
        private val logger: Logger = LoggerFactory.getLogger(CardReaderStatusFragmentViewModel::class.java)
    }

    /**
     * NOT_CONNECTED or CONNECTED by the reader; COLLECTING while a payment is taken, then
     * SUCCESS (paymentId set) or back to CONNECTED with message telling why it failed.
     */
    enum class Status
    {
        NOT_CONNECTED, CONNECTED, COLLECTING, SUCCESS
    }

    private val _status = MutableLiveData(Status.NOT_CONNECTED)
    val status: LiveData<Status> = _status

    /** The connected reader, or null */
    private val _reader = MutableLiveData<String?>()
    val reader: LiveData<String?> = _reader

    /** What the reader or the payment reports last */
    private val _message = MutableLiveData("")
    val message: LiveData<String> = _message

    /** The server's id of the payment collected */
    var paymentId: Long = 0
        private set

    init
    {
        stripeManager.addCardReaderListener(this)
    }

    /** Reads the connected reader again, e.g. when coming back from connecting one. */
    fun refresh()
    {
        val connectedReader = stripeManager.getConnectedReader()
        _reader.value = connectedReader?.let {
            context.getString(R.string.card_reader_connected, it.serialNumber,
                stripeManager.getBatteryStatus().getBatteryLevelPercent())
        }
        if (_status.value != Status.COLLECTING && _status.value != Status.SUCCESS)
        {
            _status.value = if (connectedReader != null) Status.CONNECTED else Status.NOT_CONNECTED
        }
    }

    fun collectPayment(amount: Int, currencyCode: String, entityType: Int, entityId: Long)
    {
        if (_status.value != Status.CONNECTED)
        {
            return
        }
        _status.value = Status.COLLECTING
        _message.value = context.getString(R.string.processing_payment)
        viewModelScope.launch {
            try
            {
                val callback = { info: PaymentIntentInfo? -> dataAccess.savePaymentIntentInfo(info) }
                paymentId = stripeManager.collectPayment(amount, currencyCode, entityType, entityId,
                    dataAccess.getPaymentIntentInfo(), callback)
                logger.debug("collectPayment(): Payment successful, paymentId=${paymentId}")
                // The intent is finished; the next payment gets a new one
                dataAccess.savePaymentIntentInfo(null)
                _message.value = context.getString(R.string.payment_successful)
                _status.value = Status.SUCCESS
            }
            catch (e: TerminalException)
            {
                logger.error("collectPayment(): ", e)
                _message.value = if (e.errorCode == TerminalException.TerminalErrorCode.CANCELED)
                    context.getString(R.string.card_reader_payment_canceled)
                else
                    context.getString(R.string.payment_failed2, e.errorMessage)
                _status.value = Status.CONNECTED
                refresh()
            }
            catch (e: StripeManager.PaymentRequestException)
            {
                logger.error("collectPayment(): ", e)
                _message.value = context.getString(R.string.payment_failed2, e.message)
                _status.value = Status.CONNECTED
                refresh()
            }
        }
    }

    /** Stops waiting for the card */
    fun cancelPayment()
    {
        stripeManager.cancelCollectPayment()
    }

    /** A message the reader shows, as a string resource */
    override fun onReportReaderEvent(event: Int)
    {
        _message.value = context.getString(event)
    }

    /** An update install finished */
    override fun onReportError(exception: TerminalException?)
    {
        exception?.let { _message.value = context.getString(R.string.card_reader_update_failed, it.errorMessage) }
    }

    override fun onReportReaderUpdate(update: String, value: Boolean)
    {
        _message.value = context.getString(R.string.card_reader_update_progress, update)
    }

    /** The reader with this serial number disconnected */
    override fun onReportReaderDisplayMessage(message: String)
    {
        _message.value = context.getString(R.string.card_reader_disconnected, message)
        refresh()
    }

    /** An update is available for the reader */
    override fun onReportReaderInput(input: String)
    {
        logger.debug("onReportReaderInput(): Update available, ${input}")
    }

    /** The ways the reader takes the card, e.g. "Insert / Swipe / Tap" */
    override fun onReportReaderStatus(status: String)
    {
        _message.value = context.getString(R.string.card_reader_present_card, status)
    }

    /** A reader event such as CARD_INSERTED */
    override fun onReportReaderMessage(message: String)
    {
        _message.value = message.replace('_', ' ').lowercase().replaceFirstChar { it.uppercase() }
    }

    override fun onReportLowBatteryWarning()
    {
        _message.value = context.getString(R.string.card_reader_battery_low)
    }

    override fun onReportReaderSoftwareUpdateProgress(progress: Float)
    {
    }

    override fun onCleared()
    {
        stripeManager.cancelCollectPayment()
        stripeManager.removeCardReaderListener(this)
        super.onCleared()
    }
}
