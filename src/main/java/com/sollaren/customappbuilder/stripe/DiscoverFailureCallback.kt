package com.sollaren.customappbuilder.stripe

import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.models.TerminalException
import org.slf4j.LoggerFactory

/**
 * Completion of a discovery started by [ReaderManager.discoverReaders]. A discovery that was
 * canceled (a newer one replaced it, or the screen closed) is not an error; any other failure
 * drops the finished operation and goes to failureCallback.
 */
class DiscoverFailureCallback(
    private val readerManager: ReaderManager,
    private val failureCallback: (exception: Exception) -> Unit
) : Callback {
    companion object {
        private val logger = LoggerFactory.getLogger(DiscoverFailureCallback::class.java)
    }

    override fun onSuccess() {
        logger.debug("onSuccess(): Discovery finished")
    }

    override fun onFailure(e: TerminalException) {
        if (e.errorCode == TerminalException.TerminalErrorCode.CANCELED) {
            logger.debug("onFailure(): Discovery canceled")
        } else {
            logger.error("onFailure(): ", e)
            readerManager.cancelReaderOperation()
            failureCallback(e)
        }
    }
}
