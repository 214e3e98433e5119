/*
 * Supplies Stripe Terminal with connection tokens by asking the app's API client for one and
 * turning its answer into a ConnectionTokenCallback result. fetchConnectionToken starts the
 * request, and TokenRequestListener ends it with onSuccess or onFailure.
 */
package com.sollaren.customappbuilder.stripe

import com.sollaren.customappbuilder.models.PaymentsStripeTokenResponse
import com.sollaren.customappbuilder.transport.ICabApiClient
import com.sollaren.customappbuilder.transport.RequestListener
import com.sollaren.customappbuilder.transport.TransportError
import com.stripe.stripeterminal.external.callable.ConnectionTokenCallback
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider
import com.stripe.stripeterminal.external.models.ConnectionTokenException
import org.slf4j.LoggerFactory

class StripeConnectionTokenProvider(private val cabApiClient: ICabApiClient) :
    ConnectionTokenProvider {
    companion object {
        private val logger = LoggerFactory.getLogger(StripeConnectionTokenProvider::class.java)
    }

    override fun fetchConnectionToken(callback: ConnectionTokenCallback) {
        logger.debug("fetchConnectionToken(): Enter")

        cabApiClient.getStripeToken("StripeTokenProvider", TokenRequestListener(callback))
    }

    class TokenRequestListener(private val callback: ConnectionTokenCallback) : RequestListener {
        override fun onRequestSuccess(result: Any?) {
            // Only a PaymentsStripeTokenResponse counts as success, and its secret is handed over
            // as it is; a null result or any other result type fails.
            if (result != null && result is PaymentsStripeTokenResponse) {
                val token = result.secret
                callback.onSuccess(token)
            } else {
                callback.onFailure(ConnectionTokenException("Token is null or empty"))
            }
        }

        override fun onRequestError(error: TransportError?) {
            // A null error still fails the callback, with an empty message.
            val msg: String = error?.toString() ?: ""
            callback.onFailure(ConnectionTokenException(msg))
        }

        /**
         * Progress updates are ignored.
         */
        override fun onRequestProgress(status: String?) {
        }
    }

}
