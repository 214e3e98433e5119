package com.sollaren.customappbuilder.ui.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.stripe.BlueoothDisabledException
import com.sollaren.customappbuilder.stripe.MissingLocationException
import com.sollaren.customappbuilder.stripe.StripeManager
import com.att.workforcemanager.sec.R
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.TerminalException
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * ViewModel for {@link CardReaderListFragment}: looks for card readers (simulated ones when the
 * menu's "use simulated card reader" is checked) and connects the one chosen, installing the
 * reader's software update when one is required or the user accepts an available one.
 */

class CardReaderListFragmentViewModel(
    private val context: Context,
    private val stripeManager: StripeManager,
    private val dataAccess: IDataAccess
) : ViewModel(), CardReaderListener
{
    companion object
    {
        private val logger: Logger = LoggerFactory.getLogger(CardReaderListFragmentViewModel::class.java)
    }

    /**
     * DISCOVERING, then CONNECTING once a reader is chosen. LOCATION_REQUIRED waits for
     * connectToLocation; UPDATE_AVAILABLE waits for startUpdate or skipUpdate. CONNECTED ends the
     * screen; ERROR shows message.
     */
    enum class Status
    {
        IDLE, DISCOVERING, CONNECTING, LOCATION_REQUIRED, UPDATE_AVAILABLE, UPDATING, CONNECTED, ERROR
    }

    private val _status = MutableLiveData(Status.IDLE)
    val status: LiveData<Status> = _status

    private val _readers = MutableLiveData<List<CardReaderInfo>>(emptyList())
    val readers: LiveData<List<CardReaderInfo>> = _readers

    /** Set while a reader update installs: its time estimate */
    private val _updateEstimate = MutableLiveData<String?>()
    val updateEstimate: LiveData<String?> = _updateEstimate

    private val _updateProgress = MutableLiveData(0f)
    val updateProgress: LiveData<Float> = _updateProgress

    var message: String = ""
        private set

    /** The time estimate of the update available on the connected reader */
    var availableUpdate: String? = null
        private set

    private var discoveredReaders: List<Reader> = emptyList()
    private var readerAwaitingLocation: Reader? = null

    init
    {
        stripeManager.addCardReaderListener(this)
        discover()
    }

    fun discover()
    {
        _readers.value = emptyList()
        _status.value = Status.DISCOVERING
        viewModelScope.launch {
            try
            {
                stripeManager.discoverReaders(dataAccess.getUseSimulatedCardReader(), { readers ->
                    discoveredReaders = readers
                    _readers.value = readers.map { CardReaderInfo(it.serialNumber ?: "", it.location?.id) }
                }, { e -> showError(e) })
            }
            catch (e: TerminalException)
            {
                showError(e)
            }
        }
    }

    /**
     * Connects the reader with this serial number, to its own location or else to locationId.
     */
    fun connect(serialNumber: String, locationId: String?)
    {
        val reader = discoveredReaders.firstOrNull { it.serialNumber == serialNumber } ?: return
        availableUpdate = null
        _status.value = Status.CONNECTING
        viewModelScope.launch {
            try
            {
                stripeManager.connectReader(reader, locationId)
                logger.debug("connect(): Connected ${serialNumber}")
                // The reader reports an available update right after it connects
                yield()
                _status.value = if (availableUpdate != null) Status.UPDATE_AVAILABLE else Status.CONNECTED
            }
            catch (e: MissingLocationException)
            {
                readerAwaitingLocation = reader
                _status.value = Status.LOCATION_REQUIRED
            }
            catch (e: TerminalException)
            {
                showError(e)
            }
        }
    }

    /** The location chosen for the reader that had none */
    fun connectToLocation(locationId: String)
    {
        readerAwaitingLocation?.serialNumber?.let { connect(it, locationId) }
        readerAwaitingLocation = null
    }

    /** The location screen is open; LOCATION_REQUIRED is not acted on again. */
    fun locationRequested()
    {
        _status.value = Status.IDLE
    }

    fun startUpdate()
    {
        _status.value = Status.UPDATING
        stripeManager.startUpdate()
    }

    fun skipUpdate()
    {
        _status.value = Status.CONNECTED
    }

    private fun showError(e: Exception)
    {
        logger.error("showError(): ", e)
        message = when (e)
        {
            is BlueoothDisabledException -> context.getString(R.string.card_reader_bluetooth_disabled)
            is TerminalException -> context.getString(R.string.card_reader_error, e.errorMessage)
            else -> context.getString(R.string.card_reader_error, e.message)
        }
        _status.value = Status.ERROR
    }

    override fun onReportReaderEvent(event: Int)
    {
    }

    /** The update install finished; exception is null when it succeeded */
    override fun onReportError(exception: TerminalException?)
    {
        _updateEstimate.value = null
        if (exception != null)
        {
            message = context.getString(R.string.card_reader_update_failed, exception.errorMessage)
        }
        // An update accepted after connecting; a required one lets the connect go on instead
        if (_status.value == Status.UPDATING)
        {
            _status.value = Status.CONNECTED
        }
    }

    /** An update install started */
    override fun onReportReaderUpdate(update: String, value: Boolean)
    {
        _updateProgress.value = 0f
        _updateEstimate.value = update
    }

    override fun onReportReaderDisplayMessage(message: String)
    {
    }

    /** An update is available for the reader being connected */
    override fun onReportReaderInput(input: String)
    {
        availableUpdate = input
    }

    override fun onReportReaderStatus(status: String)
    {
    }

    override fun onReportReaderMessage(message: String)
    {
    }

    override fun onReportLowBatteryWarning()
    {
    }

    override fun onReportReaderSoftwareUpdateProgress(progress: Float)
    {
        _updateProgress.value = progress
    }

    override fun onCleared()
    {
        // Stops the discovery, or an update still installing
        stripeManager.cancelReaderOperation()
        stripeManager.removeCardReaderListener(this)
        super.onCleared()
    }
}
