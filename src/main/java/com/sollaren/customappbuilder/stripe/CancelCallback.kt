package com.sollaren.customappbuilder.stripe

import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.models.TerminalException
import org.slf4j.LoggerFactory

/**
 * Completion of a canceled reader operation; the outcome is only logged.
 */
class CancelCallback : Callback {
    companion object {
        private val logger = LoggerFactory.getLogger(CancelCallback::class.java)
    }

    override fun onSuccess() {
        logger.debug("onSuccess(): Reader operation canceled")
    }

    override fun onFailure(e: TerminalException) {
        logger.error("onFailure(): ", e)
    }
}
