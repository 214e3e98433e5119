/*
 * Wraps the Stripe Terminal singleton to find, connect, update and disconnect Bluetooth card
 * readers, and passes reader events on to one CardReaderListener. The suspend methods bridge SDK
 * callbacks through suspendCoroutine, so the caller stays suspended until the callback object
 * holding the continuation resumes it. The field readerOperation holds the cancelable SDK task in
 * progress, either a discovery scan or a software update, so that cancelReaderOperation can stop
 * it. The overridden callbacks reach the UI only after setListener has supplied a listener; until
 * then they only log.
 */
package com.sollaren.customappbuilder.stripe

import android.bluetooth.BluetoothAdapter
import com.sollaren.customappbuilder.ui.viewmodel.CardReaderListener
import com.att.workforcemanager.sec.R
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.external.callable.BluetoothReaderListener
import com.stripe.stripeterminal.external.callable.Cancelable
import com.stripe.stripeterminal.external.callable.TerminalListener
import com.stripe.stripeterminal.external.models.ConnectionConfiguration
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration
import com.stripe.stripeterminal.external.models.DiscoveryMethod
import com.stripe.stripeterminal.external.models.ListLocationsParameters
import com.stripe.stripeterminal.external.models.Location
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.ReaderDisplayMessage
import com.stripe.stripeterminal.external.models.ReaderEvent
import com.stripe.stripeterminal.external.models.ReaderInputOptions
import com.stripe.stripeterminal.external.models.ReaderSoftwareUpdate
import com.stripe.stripeterminal.external.models.SimulateReaderUpdate
import com.stripe.stripeterminal.external.models.SimulatorConfiguration
import com.stripe.stripeterminal.external.models.TerminalException
import java.util.Date
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref
import org.slf4j.LoggerFactory

class ReaderManager(): BluetoothReaderListener, TerminalListener {
    companion object {
        private val logger = LoggerFactory.getLogger(ReaderManager::class.java)
    }

    /**
     * Cancelable for the current discovery or update install; null when no operation is tracked.
     */
    private var readerOperation: Cancelable? = null

    /**
     * Nullable, so every override uses a safe call and drops the event while no listener is set.
     */
    private var listener: CardReaderListener? = null

    suspend fun getLocations(): List<Location> {
        logger.debug("getLocations(): Enter")
        // Caps the listed locations at 100; the coroutine stays suspended until
        // ListLocationsCallback, which holds the continuation, resumes it.
        val params = ListLocationsParameters.Builder().apply { limit = 100 }.build()
        return suspendCoroutine { cont ->
            Terminal.getInstance().listLocations(params, ListLocationsCallback(cont))
        }
    }

    suspend fun discoverReaders(
        timeoutInSec: Int,
        useSimulator: Boolean,
        discoverCallback: (readers: List<Reader>) -> Unit,
        failureCallback: (exception: Exception) -> Unit) {

        // Cancels any earlier scan and disconnects a connected reader before scanning again;
        // disconnectReader suspends until the SDK answers.
        cancelReaderOperation()
        disconnectReader()

        logger.debug("discoverReaders(): Enter, useSimulator=${useSimulator}")

        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        // A device without an adapter and one with Bluetooth switched off both fail at once
        // through failureCallback instead of starting a scan; nothing is thrown.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
            logger.error("discoverReaders(): Bluetooth is disabled")
            failureCallback(BlueoothDisabledException("Bluetooth is disabled"))
        } else {
            val config = DiscoveryConfiguration(
                timeoutInSeconds = timeoutInSec,
                discoveryMethod = DiscoveryMethod.BLUETOOTH_SCAN,
                isSimulated = useSimulator
            )

            // Keeps the returned Cancelable so that a later cancelReaderOperation or
            // discoverReaders call can stop this scan. Found readers go to discoverCallback and
            // errors go to failureCallback, whose wrapper also receives this manager.
            readerOperation = Terminal.getInstance()
                .discoverReaders(config, DiscoverCallback(discoverCallback),
                    DiscoverFailureCallback(this, failureCallback))
        }
    }

    suspend fun connectReader(reader: Reader, providedLocationId: String?) {
        logger.debug("connectReader(): Enter, reader=${reader.serialNumber}")

        // Picks the location in this order: the reader's own location id, then providedLocationId.
        // If both are null, MissingLocationException is thrown before any connect attempt.
        val locationId = reader.location?.id ?: providedLocationId ?: run {
            logger.error("connectReader(): Missing reader location")
            throw MissingLocationException("Reader location or ID are null")
        }

        logger.debug("connectReader(): locationId=${locationId}")

        // Attempt counter shared with the connect callback
        val attempt = Ref.IntRef()
        // Counting starts at 1 and goes up after each finished attempt, so the second pass logs
        // attempt=2.
        attempt.element = 1
        // Repeats until the continuation yields true; this method sets no upper bound, and
        // ConnectCallback receives the shared counter along with the continuation.
        do {
            logger.debug("connectReader(): attempt=${attempt.element}")

            val config = ConnectionConfiguration.BluetoothConnectionConfiguration(locationId)

            // Sets simulated readers to report a random update state, and applies this again
            // before every attempt.
            Terminal.getInstance().setSimulatorConfiguration(SimulatorConfiguration(SimulateReaderUpdate.RANDOM))

            // Passes this manager as the BluetoothReaderListener, so the update, battery and
            // display callbacks below come from this connection.
            val success = suspendCoroutine<Boolean> { cont ->
                Terminal.getInstance().connectBluetoothReader(reader, config,
                    this, ConnectCallback(cont, attempt))
            }

            attempt.element++
        } while (!success)
    }

    /**
     * Suspends until DisconnectCallback resumes it when a reader is connected; with no reader
     * connected it returns at once.
     */
    suspend fun disconnectReader() {
        val connectedReader = Terminal.getInstance().connectedReader

        if (connectedReader != null) {
            logger.debug("disconnectReader(): Enter, reader=${connectedReader.serialNumber}")
            return suspendCoroutine { cont ->
                Terminal.getInstance().disconnectReader(DisconnectCallback(cont))
            }
        } else {
            logger.debug("disconnectReader(): Not connected to a reader")
        }
    }

    /**
     * Starts the disconnect and returns without waiting, for callers that cannot suspend.
     */
    fun disconnectReaderAsync() {
        val connectedReader = Terminal.getInstance().connectedReader

        if (connectedReader != null) {
            logger.debug("disconnectReaderAsync(): Enter, reader=${connectedReader.serialNumber}")
            Terminal.getInstance().disconnectReader(DisconnectAsyncCallback())
        } else {
            logger.debug("disconnectReaderAsync(): Not connected to a reader")
        }
    }

    /**
     * With no connected reader the level is null, which gives 0 percent and a battery that is not
     * low.
     */
    fun getBatteryStatus(): BatteryStatus {
        return BatteryStatus(Terminal.getInstance().connectedReader?.batteryLevel)
    }

    fun startUpdate() {
        logger.debug("startUpdate(): Enter")
        // Installs the update the SDK has reported; progress and the result come back through the
        // update callbacks below.
        Terminal.getInstance().installAvailableUpdate()
    }

    /**
     * Turns reader prompts into string resource ids for the listener; any message not listed here
     * falls back to unknown_reader_display_message.
     */
    private fun getDisplayMessageStringRes(readerMessage: ReaderDisplayMessage): Int {
        return when (readerMessage) {
            ReaderDisplayMessage.CHECK_MOBILE_DEVICE -> R.string.check_mobile_device
            ReaderDisplayMessage.RETRY_CARD -> R.string.retry_card
            ReaderDisplayMessage.INSERT_CARD -> R.string.insert_card
            ReaderDisplayMessage.INSERT_OR_SWIPE_CARD -> R.string.insert_or_swipe_card
            ReaderDisplayMessage.SWIPE_CARD -> R.string.swipe_card
            ReaderDisplayMessage.REMOVE_CARD -> R.string.remove_card
            ReaderDisplayMessage.MULTIPLE_CONTACTLESS_CARDS_DETECTED -> R.string.multipe_contactless_cards
            ReaderDisplayMessage.TRY_ANOTHER_READ_METHOD -> R.string.try_another_read_method
            ReaderDisplayMessage.TRY_ANOTHER_CARD -> R.string.try_another_card
            else -> R.string.unknown_reader_display_message
        }
    }

    /**
     * Only logs when no operation is stored; the reference is cleared in every case, so a
     * completed operation is never cancelled twice.
     */
    fun cancelReaderOperation() {
        logger.debug("cancelReaderOperation(): Enter")
        readerOperation?.let {
            if (!it.isCompleted) {
                // cancel operation
                it.cancel(CancelCallback())
            } else {
                logger.debug("cancelReaderOperation(): Already completed")
            }
        }
        readerOperation = null
    }

    /**
     * Runs after both success and failure. It drops the update's cancelable and passes e to the
     * listener, and e is null after a successful install.
     */
    override fun onFinishInstallingUpdate(update: ReaderSoftwareUpdate?, e: TerminalException?) {
        if (e != null) {
            logger.error("onFinishInstallingUpdate(): ", e)
        } else {
            logger.debug("onFinishInstallingUpdate(): update=${update}")
        }
        readerOperation = null
        listener?.onReportError(e)
    }

    /**
     * Forwards only the time estimate text of the available update.
     */
    override fun onReportAvailableUpdate(update: ReaderSoftwareUpdate) {
        logger.debug("onReportAvailableUpdate(): update=${update}")
        listener?.onReportReaderInput(update.timeEstimate.description)
    }

    override fun onReportLowBatteryWarning() {
        logger.warn("onReportLowBatteryWarning(): Enter")
        listener?.onReportLowBatteryWarning()
    }

    override fun onReportReaderEvent(event: ReaderEvent) {
        logger.debug("onReportReaderEvent(): event=${event}")
        listener?.onReportReaderMessage(event.name)
    }

    override fun onReportReaderSoftwareUpdateProgress(progress: Float) {
        logger.debug("onReportReaderSoftwareUpdateProgress(): progress=${progress}")
        listener?.onReportReaderSoftwareUpdateProgress(progress)
    }

    /**
     * The listener receives a string resource id, not text.
     */
    override fun onRequestReaderDisplayMessage(message: ReaderDisplayMessage) {
        logger.debug("onRequestReaderDisplayMessage(): message=${message}")
        listener?.onReportReaderEvent(getDisplayMessageStringRes(message))
    }

    override fun onRequestReaderInput(options: ReaderInputOptions) {
        logger.debug("onRequestReaderInput(): options=${options}")
        listener?.onReportReaderStatus(options.toString())
    }

    /**
     * Storing the cancelable lets cancelReaderOperation abort the install.
     */
    override fun onStartInstallingUpdate(update: ReaderSoftwareUpdate, cancelable: Cancelable?) {
        logger.debug("onStartInstallingUpdate(): update=${update}")
        readerOperation = cancelable

        // True once requiredAt lies before the current time; for example, a required date of
        // yesterday gives true.
        var requiredNow = update.requiredAt.before(Date())
        listener?.onReportReaderUpdate(update.timeEstimate.description, requiredNow)
    }

    override fun onUnexpectedReaderDisconnect(reader: Reader) {
        logger.error("onUnexpectedReaderDisconnect(): reader=${reader}")
        // Passes on only the serial number of the disconnected reader.
        listener?.onReportReaderDisplayMessage(reader.serialNumber)
    }

    fun setListener(listener: CardReaderListener?) {
        this.listener = listener
    }
}
