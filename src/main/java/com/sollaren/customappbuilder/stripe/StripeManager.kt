package com.sollaren.customappbuilder.stripe

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.sollaren.customappbuilder.models.PaymentIntentInfo
import com.sollaren.customappbuilder.models.PaymentsSetupResponse
import com.sollaren.customappbuilder.models.PaymentsStripeIntentResponse
import com.sollaren.customappbuilder.transport.ICabApiClient
import com.sollaren.customappbuilder.transport.RequestListener
import com.sollaren.customappbuilder.transport.TransportError
import com.sollaren.customappbuilder.ui.viewmodel.CardReaderListener
import com.stripe.android.ApiResultCallback
import com.stripe.android.PaymentIntentResult
import com.stripe.android.Stripe
import com.stripe.android.exception.StripeException
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.StripeIntent
import com.stripe.android.view.CardInputWidget
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.external.callable.Cancelable
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback
import com.stripe.stripeterminal.external.models.Location
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.PaymentIntentStatus
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.log.LogLevel
import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import org.slf4j.LoggerFactory

/**
 * Card payments. A payment is an intent created on the server (payments endpoints of
 * [ICabApiClient]), then either collected on a card reader through the card-reader SDK
 * ([collectPayment]) or confirmed with a card typed in by hand ([startPayment] and
 * [processPaymentResults]), and captured on the server when the card was only authorized.
 */
class StripeManager(
    private val context: Context,
    private val readerManager: ReaderManager,
    private val cabApiClient: ICabApiClient
) {
    companion object {
        private val logger = LoggerFactory.getLogger(StripeManager::class.java)
        private const val TAG = "StripeManager"
        private const val DISCOVERY_TIMEOUT_SEC = 60
    }

    /**
     * A payments request to the server failed; transportError is null when the answer could not
     * be used.
     */
    class PaymentRequestException(val transportError: TransportError?) :
        IOException(transportError?.toString() ?: "Unexpected payments response")

    /** The last payments setup read from the server. */
    var paymentsSetup: PaymentsSetupResponse? = null
        private set

    /** The reader listeners, newest last; only the newest gets the reader's events. */
    private val cardReaderListeners = ArrayList<CardReaderListener>()

    /** The card read in progress, if any. */
    private var collectOperation: Cancelable? = null

    /** The payment confirmed with a card typed in by hand, until its result is processed. */
    private var stripe: Stripe? = null
    private var manualPaymentId: Long = 0

    /**
     * Starts the card-reader SDK once, with the server's connection tokens and the reader manager
     * as its listener. The SDK needs the location permission.
     */
    @Synchronized
    fun initTerminal() {
        if (!Terminal.isInitialized()) {
            logger.debug("initTerminal(): Enter")
            Terminal.initTerminal(context.applicationContext, LogLevel.ERROR,
                StripeConnectionTokenProvider(cabApiClient), readerManager)
        }
    }

    fun addCardReaderListener(listener: CardReaderListener) {
        cardReaderListeners.remove(listener)
        cardReaderListeners.add(listener)
        readerManager.setListener(listener)
    }

    fun removeCardReaderListener(listener: CardReaderListener) {
        cardReaderListeners.remove(listener)
        readerManager.setListener(cardReaderListeners.lastOrNull())
    }

    suspend fun getPaymentsSetup(): PaymentsSetupResponse {
        val setup = request { cabApiClient.getPaymentsSetup(TAG, it) } as? PaymentsSetupResponse
            ?: throw PaymentRequestException(null)
        paymentsSetup = setup
        return setup
    }

    suspend fun getLocations(): List<Location> {
        initTerminal()
        return readerManager.getLocations()
    }

    suspend fun discoverReaders(
        useSimulator: Boolean,
        discoverCallback: (readers: List<Reader>) -> Unit,
        failureCallback: (exception: Exception) -> Unit
    ) {
        initTerminal()
        readerManager.discoverReaders(DISCOVERY_TIMEOUT_SEC, useSimulator, discoverCallback, failureCallback)
    }

    suspend fun connectReader(reader: Reader, locationId: String?) {
        initTerminal()
        readerManager.connectReader(reader, locationId)
    }

    fun getConnectedReader(): Reader? {
        initTerminal()
        return Terminal.getInstance().connectedReader
    }

    fun getBatteryStatus(): BatteryStatus = readerManager.getBatteryStatus()

    fun startUpdate() = readerManager.startUpdate()

    fun cancelReaderOperation() = readerManager.cancelReaderOperation()

    /**
     * Collects the payment on the connected reader and returns the server's payment id. Throws
     * [TerminalException] when the reader or the SDK fails (CANCELED after
     * [cancelCollectPayment]) and [PaymentRequestException] when the server does.
     */
    suspend fun collectPayment(
        amount: Int,
        currencyCode: String,
        entityType: Int,
        entityId: Long,
        paymentIntentInfo: PaymentIntentInfo?,
        saveIntentInfo: (PaymentIntentInfo?) -> Unit
    ): Long {
        logger.debug("collectPayment(): Enter, amount=${amount} ${currencyCode}")
        initTerminal()
        val info = getPaymentIntent(amount, currencyCode, entityType, entityId, null, paymentIntentInfo, saveIntentInfo)
        val terminal = Terminal.getInstance()

        var paymentIntent = suspendCoroutine<PaymentIntent> { cont ->
            terminal.retrievePaymentIntent(info.clientSecret, paymentIntentCallback(cont))
        }
        paymentIntent = try {
            suspendCoroutine { cont ->
                collectOperation = terminal.collectPaymentMethod(paymentIntent, paymentIntentCallback(cont))
            }
        } finally {
            collectOperation = null
        }
        // The server's intent gets the card read, before the reader charges it
        request {
            cabApiClient.updateStripePaymentIntent(info.paymentId, amount, currencyCode, paymentIntent.paymentMethodId, TAG, it)
        }
        paymentIntent = suspendCoroutine { cont ->
            terminal.processPayment(paymentIntent, paymentIntentCallback(cont))
        }
        logger.debug("collectPayment(): status=${paymentIntent.status}")

        // Intents with manual capture are only authorized on the card until the server captures
        if (paymentIntent.status == PaymentIntentStatus.REQUIRES_CAPTURE) {
            request { cabApiClient.captureStripePaymentIntent(info.paymentId, TAG, it) }
        }
        return info.paymentId
    }

    /** Stops waiting for a card; the collecting payment then fails with CANCELED. */
    fun cancelCollectPayment() {
        collectOperation?.let {
            if (!it.isCompleted) {
                it.cancel(CancelCallback())
            }
        }
        collectOperation = null
    }

    /**
     * Confirms the payment with the card typed into cardInputWidget; the result comes back to
     * fragment's onActivityResult and goes to [processPaymentResults]. Returns the server's
     * payment id. Throws IllegalArgumentException when the card details are incomplete.
     */
    suspend fun startPayment(
        amount: Int,
        currencyCode: String,
        entityType: Int,
        entityId: Long,
        receiptEmail: String?,
        fragment: Fragment,
        cardInputWidget: CardInputWidget,
        paymentIntentInfo: PaymentIntentInfo?,
        saveIntentInfo: (PaymentIntentInfo?) -> Unit
    ): Long {
        logger.debug("startPayment(): Enter, amount=${amount} ${currencyCode}")
        val params = cardInputWidget.paymentMethodCreateParams
            ?: throw IllegalArgumentException("Card details missing")
        val setup = paymentsSetup ?: getPaymentsSetup()
        val info = getPaymentIntent(amount, currencyCode, entityType, entityId, receiptEmail, paymentIntentInfo, saveIntentInfo)

        val stripe = Stripe(context.applicationContext, setup.stripePublishableKey, setup.stripeAccountId)
        this.stripe = stripe
        manualPaymentId = info.paymentId
        stripe.confirmPayment(fragment,
            ConfirmPaymentIntentParams.createWithPaymentMethodCreateParams(params, info.clientSecret))
        return info.paymentId
    }

    /**
     * Finishes the payment of [startPayment] from its activity result, capturing it on the server
     * when it was only authorized. Throws StripeException or IllegalStateException when the
     * payment did not go through.
     */
    suspend fun processPaymentResults(requestCode: Int, intent: Intent?) {
        val stripe = this.stripe ?: throw IllegalStateException("No payment was started")
        val result = suspendCoroutine<PaymentIntentResult> { cont ->
            val isPaymentResult = stripe.onPaymentResult(requestCode, intent,
                object : ApiResultCallback<PaymentIntentResult> {
                    override fun onSuccess(result: PaymentIntentResult) {
                        cont.resume(result)
                    }

                    override fun onError(e: Exception) {
                        cont.resumeWithException(
                            if (e is StripeException) e else IllegalStateException(e.message, e))
                    }
                })
            if (!isPaymentResult) {
                cont.resumeWithException(IllegalStateException("Not a payment result"))
            }
        }
        this.stripe = null

        val status = result.intent.status
        logger.debug("processPaymentResults(): status=${status}")
        when (status) {
            StripeIntent.Status.RequiresCapture -> try {
                request { cabApiClient.captureStripePaymentIntent(manualPaymentId, TAG, it) }
            } catch (e: PaymentRequestException) {
                throw IllegalStateException(e.message, e)
            }
            StripeIntent.Status.Succeeded -> {}
            else -> throw IllegalStateException("Payment not completed: ${status}")
        }
    }

    /**
     * Creates the payment intent on the server, or updates the one kept from an earlier attempt
     * for the same entity (the amount may have changed since), and hands its info to
     * saveIntentInfo.
     */
    private suspend fun getPaymentIntent(
        amount: Int,
        currencyCode: String,
        entityType: Int,
        entityId: Long,
        receiptEmail: String?,
        paymentIntentInfo: PaymentIntentInfo?,
        saveIntentInfo: (PaymentIntentInfo?) -> Unit
    ): PaymentIntentInfo {
        val info = if (paymentIntentInfo != null && paymentIntentInfo.entityType == entityType
            && paymentIntentInfo.entityId == entityId) {
            logger.debug("getPaymentIntent(): Updating paymentId=${paymentIntentInfo.paymentId}")
            val response = request {
                cabApiClient.updateStripePaymentIntent(paymentIntentInfo.paymentId, amount, currencyCode, null, TAG, it)
            } as? PaymentsStripeIntentResponse
            PaymentIntentInfo(paymentIntentInfo.paymentId,
                response?.clientSecret ?: paymentIntentInfo.clientSecret, entityType, entityId)
        } else {
            val response = request {
                cabApiClient.createStripePaymentIntent(amount, currencyCode, false, entityType, entityId, receiptEmail, TAG, it)
            } as? PaymentsStripeIntentResponse
            if (response == null || response.clientSecret.isNullOrEmpty()) {
                throw PaymentRequestException(null)
            }
            logger.debug("getPaymentIntent(): Created paymentId=${response.paymentId}")
            PaymentIntentInfo(response.paymentId, response.clientSecret, entityType, entityId)
        }
        saveIntentInfo(info)
        return info
    }

    /** Runs one server request and returns its result, or throws [PaymentRequestException]. */
    private suspend fun request(call: (RequestListener) -> Unit): Any? = suspendCoroutine { cont ->
        call(object : RequestListener {
            override fun onRequestProgress(message: String?) {
            }

            override fun onRequestError(transportError: TransportError?) {
                cont.resumeWithException(PaymentRequestException(transportError))
            }

            override fun onRequestSuccess(response: Any?) {
                cont.resume(response)
            }
        })
    }

    private fun paymentIntentCallback(cont: Continuation<PaymentIntent>) = object : PaymentIntentCallback {
        override fun onSuccess(paymentIntent: PaymentIntent) {
            cont.resume(paymentIntent)
        }

        override fun onFailure(e: TerminalException) {
            cont.resumeWithException(e)
        }
    }
}
