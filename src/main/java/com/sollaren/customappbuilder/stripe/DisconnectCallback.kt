package com.sollaren.customappbuilder.stripe

import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.models.TerminalException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Resumes [ReaderManager.disconnectReader] once the reader is disconnected, or with the failure.
 */
class DisconnectCallback(private val cont: Continuation<Unit>) : Callback {
    override fun onSuccess() {
        cont.resume(Unit)
    }

    override fun onFailure(e: TerminalException) {
        cont.resumeWithException(e)
    }
}
