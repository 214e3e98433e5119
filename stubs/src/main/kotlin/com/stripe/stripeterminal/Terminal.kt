/*
 * Stand-in for the card-reader SDK's Terminal (com.stripe.stripeterminal, the 2.x API as this app
 * calls it), which no registry serves (README, "Stand-ins"). It is also this machine's reader
 * hardware; there is no payment service here, so it simulates the readers and the service:
 * - discovery finds three simulated Bluetooth readers when DiscoveryConfiguration.isSimulated, and
 *   this machine's own reader, BT-READER-1, on a Bluetooth scan; each is registered to the one
 *   simulated location that listLocations lists, and all connect, update and collect alike;
 * - connecting registers the reader to the given location and, as the SimulatorConfiguration says,
 *   reports an optional software update or installs a required one first;
 * - retrievePaymentIntent takes the intent id from the client secret (amount 0 unless this terminal
 *   has seen the intent); collectPaymentMethod reads a simulated card; processPayment charges it
 *   (REQUIRES_CAPTURE, or SUCCEEDED for captureMethod "automatic").
 * Calls needing the payment service first get a connection token from the app's
 * ConnectionTokenProvider, and fail when it fails. All work and every callback runs on the main
 * Looper, in order.
 */
package com.stripe.stripeterminal

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.stripe.stripeterminal.external.callable.BluetoothReaderListener
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.callable.Cancelable
import com.stripe.stripeterminal.external.callable.ConnectionTokenCallback
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider
import com.stripe.stripeterminal.external.callable.DiscoveryListener
import com.stripe.stripeterminal.external.callable.LocationListCallback
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback
import com.stripe.stripeterminal.external.callable.ReaderCallback
import com.stripe.stripeterminal.external.callable.TerminalListener
import com.stripe.stripeterminal.external.models.Address
import com.stripe.stripeterminal.external.models.CardDetails
import com.stripe.stripeterminal.external.models.Charge
import com.stripe.stripeterminal.external.models.ChargesList
import com.stripe.stripeterminal.external.models.ConnectionConfiguration
import com.stripe.stripeterminal.external.models.ConnectionTokenException
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration
import com.stripe.stripeterminal.external.models.ListLocationsParameters
import com.stripe.stripeterminal.external.models.Location
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.PaymentIntentStatus
import com.stripe.stripeterminal.external.models.PaymentMethodDetails
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.ReaderDisplayMessage
import com.stripe.stripeterminal.external.models.ReaderEvent
import com.stripe.stripeterminal.external.models.ReaderInputOptions
import com.stripe.stripeterminal.external.models.ReaderSoftwareUpdate
import com.stripe.stripeterminal.external.models.SimulateReaderUpdate
import com.stripe.stripeterminal.external.models.SimulatorConfiguration
import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.external.models.TerminalException.TerminalErrorCode
import com.stripe.stripeterminal.log.LogLevel
import java.util.Calendar
import java.util.Date
import java.util.Random
import java.util.UUID

class Terminal private constructor(
    private var tokenProvider: ConnectionTokenProvider,
    /** Kept for the API: these readers never drop their connection. */
    private var terminalListener: TerminalListener,
    private var logLevel: LogLevel
) {
    companion object {
        private const val TAG = "Terminal"
        private const val DEFAULT_LOCATION_LIMIT = 10

        @Volatile
        private var instance: Terminal? = null

        /** A second call keeps the terminal's state and takes the new provider and listener. */
        @JvmStatic
        @Synchronized
        fun initTerminal(context: Context, logLevel: LogLevel, tokenProvider: ConnectionTokenProvider, listener: TerminalListener) {
            val terminal = instance
            if (terminal == null) {
                instance = Terminal(tokenProvider, listener, logLevel)
            } else {
                terminal.tokenProvider = tokenProvider
                terminal.terminalListener = listener
                terminal.logLevel = logLevel
            }
        }

        @JvmStatic
        fun isInitialized(): Boolean = instance != null

        @JvmStatic
        fun getInstance(): Terminal = instance ?: throw IllegalStateException("Terminal.initTerminal must be called first")
    }

    private val handler = Handler(Looper.getMainLooper())
    private val random = Random()
    private val locations = listOf(Location("tml_simulated", "Simulated location",
        Address("1 Main Street", null, "Springfield", "IL", "62701", "US")))
    private val simulatedReaders = (1..3).map { Reader("SIMULATOR-$it", locations[0], 0.5f + random.nextFloat() / 2) }
    private val bluetoothReaders = listOf(Reader("BT-READER-1", locations[0], 0.5f + random.nextFloat() / 2))
    /** Payment intents this terminal has handed out, by id. */
    private val paymentIntents = HashMap<String, PaymentIntent>()

    private var connectionToken: String? = null
    private var discovery: Operation? = null
    private var discoveryCallback: Callback? = null
    private var discoveredReaders: List<Reader> = emptyList()
    private var readerListener: BluetoothReaderListener? = null
    private var availableUpdate: ReaderSoftwareUpdate? = null

    @Volatile
    private var simulatorConfiguration = SimulatorConfiguration(SimulateReaderUpdate.NONE)

    @Volatile
    private var reader: Reader? = null

    /** Null when no reader is connected. */
    val connectedReader: Reader?
        get() = reader

    fun setSimulatorConfiguration(configuration: SimulatorConfiguration) {
        simulatorConfiguration = configuration
    }

    fun listLocations(parameters: ListLocationsParameters, callback: LocationListCallback) {
        handler.post {
            withToken({ callback.onFailure(it) }) {
                val limit = parameters.limit ?: DEFAULT_LOCATION_LIMIT
                callback.onSuccess(locations.take(limit), locations.size > limit)
            }
        }
    }

    /**
     * Reports the readers found to discoveryListener. callback.onSuccess ends the discovery at its
     * timeout or when a reader is connected; canceling ends it with onFailure (CANCELED).
     */
    fun discoverReaders(config: DiscoveryConfiguration, discoveryListener: DiscoveryListener, callback: Callback): Cancelable {
        val operation = Operation {
            discovery = null
            callback.onFailure(TerminalException(TerminalErrorCode.CANCELED, "Discovery was canceled"))
        }
        handler.post {
            when {
                discovery != null -> fail(operation, TerminalException(TerminalErrorCode.READER_BUSY, "Discovery is already running")) { callback.onFailure(it) }
                reader != null -> fail(operation, TerminalException(TerminalErrorCode.ALREADY_CONNECTED_TO_READER, "A reader is connected")) { callback.onFailure(it) }
                else -> {
                    log("discoverReaders(): simulated=${config.isSimulated}")
                    discovery = operation
                    discoveryCallback = callback
                    discoveredReaders = if (config.isSimulated) simulatedReaders else bluetoothReaders
                    discoveryListener.onUpdateDiscoveredReaders(discoveredReaders)
                    if (config.timeoutInSeconds > 0) {
                        handler.postDelayed({ if (discovery === operation) finishDiscovery() }, config.timeoutInSeconds * 1000L)
                    }
                }
            }
        }
        return operation
    }

    private fun finishDiscovery() {
        val operation = discovery ?: return
        discovery = null
        if (operation.complete()) {
            discoveryCallback?.onSuccess()
        }
    }

    /** The reader must come from the last discovery. */
    fun connectBluetoothReader(
        reader: Reader,
        config: ConnectionConfiguration.BluetoothConnectionConfiguration,
        listener: BluetoothReaderListener,
        connectionCallback: ReaderCallback
    ) {
        handler.post {
            val fail = { e: TerminalException -> logError(e); connectionCallback.onFailure(e) }
            val locationId = config.locationId
            when {
                this.reader != null -> fail(TerminalException(TerminalErrorCode.ALREADY_CONNECTED_TO_READER, "A reader is connected"))
                discoveredReaders.none { it.serialNumber == reader.serialNumber } ->
                    fail(TerminalException(TerminalErrorCode.INVALID_REQUIRED_PARAMETER, "Reader ${reader.serialNumber} was not discovered"))
                locationId.isNullOrEmpty() -> fail(TerminalException(TerminalErrorCode.INVALID_REQUIRED_PARAMETER, "A location id is required"))
                else -> withToken(fail) {
                    finishDiscovery()
                    val location = locations.firstOrNull { it.id == locationId } ?: Location(locationId, null, null)
                    val connected = Reader(reader.serialNumber, location, reader.batteryLevel)
                    var update = simulatorConfiguration.update
                    if (update == SimulateReaderUpdate.RANDOM) {
                        update = listOf(SimulateReaderUpdate.NONE, SimulateReaderUpdate.UPDATE_AVAILABLE, SimulateReaderUpdate.REQUIRED)[random.nextInt(3)]
                    }
                    val connect = {
                        log("connectBluetoothReader(): ${connected.serialNumber} at $locationId")
                        this.reader = connected
                        readerListener = listener
                        connectionCallback.onSuccess(connected)
                        if (update == SimulateReaderUpdate.UPDATE_AVAILABLE) {
                            val available = newUpdate(false)
                            availableUpdate = available
                            listener.onReportAvailableUpdate(available)
                        }
                    }
                    if (update == SimulateReaderUpdate.REQUIRED) {
                        install(newUpdate(true), listener) { e -> if (e == null) connect() else fail(e) }
                    } else {
                        connect()
                    }
                }
            }
        }
    }

    /** Installs the update last reported by onReportAvailableUpdate, if any. */
    fun installAvailableUpdate() {
        handler.post {
            val update = availableUpdate
            val listener = readerListener
            if (reader != null && update != null && listener != null) {
                availableUpdate = null
                install(update, listener) { e -> if (e != null && reader != null) availableUpdate = update }
            }
        }
    }

    fun disconnectReader(callback: Callback) {
        handler.post {
            if (reader == null) {
                callback.onFailure(TerminalException(TerminalErrorCode.NOT_CONNECTED_TO_READER, "No reader is connected"))
            } else {
                log("disconnectReader(): ${reader?.serialNumber}")
                reader = null
                readerListener = null
                availableUpdate = null
                callback.onSuccess()
            }
        }
    }

    /** clientSecret is "<payment intent id>_secret_<...>". */
    fun retrievePaymentIntent(clientSecret: String, callback: PaymentIntentCallback) {
        handler.post {
            val id = clientSecret.substringBefore("_secret_", "")
            if (id.isEmpty()) {
                callback.onFailure(TerminalException(TerminalErrorCode.INVALID_REQUIRED_PARAMETER, "Not a payment intent client secret"))
            } else {
                withToken({ callback.onFailure(it) }) {
                    val paymentIntent = paymentIntents.getOrPut(id) {
                        PaymentIntent(id = id, clientSecret = clientSecret, created = now(), status = PaymentIntentStatus.REQUIRES_PAYMENT_METHOD)
                    }
                    callback.onSuccess(paymentIntent)
                }
            }
        }
    }

    /** Waits for a card on the connected reader; the simulated card is presented at once. */
    fun collectPaymentMethod(paymentIntent: PaymentIntent, callback: PaymentIntentCallback): Cancelable {
        val operation = Operation {
            callback.onFailure(TerminalException(TerminalErrorCode.CANCELED, "Collecting the payment method was canceled"))
        }
        handler.post {
            val listener = readerListener
            when {
                reader == null || listener == null ->
                    fail(operation, TerminalException(TerminalErrorCode.NOT_CONNECTED_TO_READER, "No reader is connected")) { callback.onFailure(it) }
                paymentIntent.status != PaymentIntentStatus.REQUIRES_PAYMENT_METHOD ->
                    fail(operation, TerminalException(TerminalErrorCode.INVALID_REQUIRED_PARAMETER, "Payment intent is ${paymentIntent.status}")) { callback.onFailure(it) }
                else -> {
                    listener.onRequestReaderInput(ReaderInputOptions(ReaderInputOptions.ReaderInputOption.values().toList()))
                    // A separate step, so that a cancel can come before the card.
                    handler.post {
                        if (operation.complete()) {
                            listener.onReportReaderEvent(ReaderEvent.CARD_INSERTED)
                            val collected = paymentIntent.copy(paymentMethodId = newId("pm"), status = PaymentIntentStatus.REQUIRES_CONFIRMATION)
                            paymentIntents[collected.id] = collected
                            listener.onRequestReaderDisplayMessage(ReaderDisplayMessage.REMOVE_CARD)
                            listener.onReportReaderEvent(ReaderEvent.CARD_REMOVED)
                            callback.onSuccess(collected)
                        }
                    }
                }
            }
        }
        return operation
    }

    /** Charges the collected card. */
    fun processPayment(paymentIntent: PaymentIntent, callback: PaymentIntentCallback) {
        handler.post {
            when {
                reader == null -> callback.onFailure(TerminalException(TerminalErrorCode.NOT_CONNECTED_TO_READER, "No reader is connected"))
                paymentIntent.status != PaymentIntentStatus.REQUIRES_CONFIRMATION ->
                    callback.onFailure(TerminalException(TerminalErrorCode.INVALID_REQUIRED_PARAMETER, "Payment intent is ${paymentIntent.status}"))
                else -> withToken({ callback.onFailure(it) }) {
                    val automatic = paymentIntent.captureMethod == "automatic"
                    val expiry = Calendar.getInstance().apply { add(Calendar.YEAR, 2) }
                    val charge = Charge(
                        id = newId("ch"),
                        amount = paymentIntent.amount,
                        captured = automatic,
                        created = now(),
                        currency = paymentIntent.currency,
                        paid = true,
                        paymentIntentId = paymentIntent.id,
                        paymentMethodId = paymentIntent.paymentMethodId,
                        paymentMethodDetails = PaymentMethodDetails("card_present",
                            CardDetails("visa", "4242", expiry.get(Calendar.MONTH) + 1, expiry.get(Calendar.YEAR))),
                        status = "succeeded"
                    )
                    val processed = paymentIntent.copy(
                        amountCapturable = if (automatic) 0 else paymentIntent.amount,
                        amountReceived = if (automatic) paymentIntent.amount else 0,
                        charges = ChargesList(listOf(charge)),
                        status = if (automatic) PaymentIntentStatus.SUCCEEDED else PaymentIntentStatus.REQUIRES_CAPTURE
                    )
                    paymentIntents[processed.id] = processed
                    callback.onSuccess(processed)
                }
            }
        }
    }

    fun cancelPaymentIntent(paymentIntent: PaymentIntent, callback: PaymentIntentCallback) {
        handler.post {
            if (paymentIntent.status == PaymentIntentStatus.SUCCEEDED || paymentIntent.status == PaymentIntentStatus.CANCELED) {
                callback.onFailure(TerminalException(TerminalErrorCode.INVALID_REQUIRED_PARAMETER, "Payment intent is ${paymentIntent.status}"))
            } else {
                withToken({ callback.onFailure(it) }) {
                    val canceled = paymentIntent.copy(amountCapturable = 0, canceledAt = now(), status = PaymentIntentStatus.CANCELED)
                    paymentIntents[canceled.id] = canceled
                    callback.onSuccess(canceled)
                }
            }
        }
    }

    /** Forgets the connection token (TerminalApplicationDelegate.onTrimMemory); the next call fetches one. */
    internal fun releaseConnectionToken() {
        handler.post { connectionToken = null }
    }

    private fun withToken(fail: (TerminalException) -> Unit, then: () -> Unit) {
        if (connectionToken != null) {
            then()
            return
        }
        tokenProvider.fetchConnectionToken(object : ConnectionTokenCallback {
            override fun onSuccess(token: String?) {
                handler.post {
                    if (token.isNullOrEmpty()) {
                        fail(TerminalException(TerminalErrorCode.CONNECTION_TOKEN_PROVIDER_ERROR, "Empty connection token"))
                    } else {
                        connectionToken = token
                        then()
                    }
                }
            }

            override fun onFailure(e: ConnectionTokenException) {
                handler.post { fail(TerminalException(TerminalErrorCode.CONNECTION_TOKEN_PROVIDER_ERROR, e.message ?: "", e)) }
            }
        })
    }

    /** Progress in quarters, one main-Looper step each, then onFinishInstallingUpdate. */
    private fun install(update: ReaderSoftwareUpdate, listener: BluetoothReaderListener, done: (TerminalException?) -> Unit) {
        log("install(): $update")
        val operation = Operation {
            val e = TerminalException(TerminalErrorCode.CANCELED, "The update was canceled")
            listener.onFinishInstallingUpdate(update, e)
            done(e)
        }
        listener.onStartInstallingUpdate(update, operation)
        fun step(progress: Float) {
            if (operation.isCompleted()) {
                return
            }
            listener.onReportReaderSoftwareUpdateProgress(progress)
            if (progress < 1f) {
                handler.post { step(progress + 0.25f) }
            } else if (operation.complete()) {
                listener.onFinishInstallingUpdate(update, null)
                done(null)
            }
        }
        handler.post { step(0f) }
    }

    private fun newUpdate(required: Boolean): ReaderSoftwareUpdate {
        val estimates = ReaderSoftwareUpdate.UpdateTimeEstimate.values()
        val requiredAt = Calendar.getInstance().apply { if (!required) add(Calendar.DAY_OF_YEAR, 7) }
        return ReaderSoftwareUpdate("simulated-${random.nextInt(1000)}", estimates[random.nextInt(estimates.size)], requiredAt.time)
    }

    private fun fail(operation: Operation, e: TerminalException, callback: (TerminalException) -> Unit) {
        operation.complete()
        logError(e)
        callback(e)
    }

    private fun newId(prefix: String) = prefix + "_" + UUID.randomUUID().toString().replace("-", "").substring(0, 24)

    private fun now() = Date().time / 1000

    private fun log(message: String) {
        if (logLevel == LogLevel.VERBOSE) {
            Log.d(TAG, message)
        }
    }

    private fun logError(e: TerminalException) {
        if (logLevel != LogLevel.NONE) {
            Log.e(TAG, "${e.errorCode}: ${e.message}")
        }
    }

    /** A running discovery, card read or update install. */
    private inner class Operation(private val onCancel: () -> Unit) : Cancelable {
        @Volatile
        private var completed = false

        override fun isCompleted(): Boolean = completed

        /** False if it had already completed. */
        fun complete(): Boolean {
            if (completed) {
                return false
            }
            completed = true
            return true
        }

        override fun cancel(callback: Callback) {
            handler.post {
                if (complete()) {
                    onCancel()
                    callback.onSuccess()
                } else {
                    callback.onFailure(TerminalException(TerminalErrorCode.CANCEL_FAILED, "The operation has already completed"))
                }
            }
        }
    }
}
