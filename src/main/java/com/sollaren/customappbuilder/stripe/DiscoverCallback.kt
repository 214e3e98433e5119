package com.sollaren.customappbuilder.stripe

import com.stripe.stripeterminal.external.callable.DiscoveryListener
import com.stripe.stripeterminal.external.models.Reader

/**
 * Hands each update of the discovered readers to the callback of [ReaderManager.discoverReaders].
 */
class DiscoverCallback(private val discoverCallback: (readers: List<Reader>) -> Unit) : DiscoveryListener {
    override fun onUpdateDiscoveredReaders(readers: List<Reader>) {
        discoverCallback(readers)
    }
}
