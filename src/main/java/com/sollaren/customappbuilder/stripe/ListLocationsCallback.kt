package com.sollaren.customappbuilder.stripe

import com.stripe.stripeterminal.external.callable.LocationListCallback
import com.stripe.stripeterminal.external.models.Location
import com.stripe.stripeterminal.external.models.TerminalException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Resumes [ReaderManager.getLocations] with the locations listed, or with the failure.
 */
class ListLocationsCallback(private val cont: Continuation<List<Location>>) : LocationListCallback {
    override fun onSuccess(locations: List<Location>, hasMore: Boolean) {
        cont.resume(locations)
    }

    override fun onFailure(e: TerminalException) {
        cont.resumeWithException(e)
    }
}
