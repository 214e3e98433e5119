package com.sollaren.customappbuilder.stripe

import com.stripe.stripeterminal.external.callable.ReaderCallback
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.TerminalException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import org.slf4j.LoggerFactory

/**
 * Resumes one connect attempt of [ReaderManager.connectReader]: true when connected, false to
 * try again. The failure of the last allowed attempt is thrown.
 */
class ConnectCallback(private val cont: Continuation<Boolean>, private val attempt: Ref.IntRef) : ReaderCallback {
    companion object {
        private val logger = LoggerFactory.getLogger(ConnectCallback::class.java)
        const val MAX_ATTEMPTS = 3
    }

    override fun onSuccess(reader: Reader) {
        logger.debug("onSuccess(): reader=${reader.serialNumber}, attempt=${attempt.element}")
        cont.resume(true)
    }

    override fun onFailure(e: TerminalException) {
        logger.error("onFailure(): attempt=${attempt.element}", e)
        if (attempt.element < MAX_ATTEMPTS) {
            cont.resume(false)
        } else {
            cont.resumeWithException(e)
        }
    }
}
