package com.sollaren.customappbuilder.stripe

import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.models.TerminalException
import org.slf4j.LoggerFactory

/**
 * Completion of [ReaderManager.disconnectReaderAsync]; the outcome is only logged.
 */
class DisconnectAsyncCallback : Callback {
    companion object {
        private val logger = LoggerFactory.getLogger(DisconnectAsyncCallback::class.java)
    }

    override fun onSuccess() {
        logger.debug("onSuccess(): Reader disconnected")
    }

    override fun onFailure(e: TerminalException) {
        logger.error("onFailure(): ", e)
    }
}
