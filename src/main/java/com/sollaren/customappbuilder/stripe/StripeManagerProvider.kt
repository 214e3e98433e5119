/*
 * Lazily builds a single StripeManager with a new ReaderManager and the shared transport's API
 * client, then returns that same instance on every call.
 */
package com.sollaren.customappbuilder.stripe

import android.content.Context
import com.sollaren.customappbuilder.transport.TransportManager

object StripeManagerProvider {
    private lateinit var stripeManager: StripeManager

    /**
     * Synchronized so that simultaneous first calls build only one instance; the context from the
     * first call is kept and later ones are ignored.
     */
    @Synchronized
    fun getStripeManager(context: Context): StripeManager {
        if (!this::stripeManager.isInitialized) {
            val readerManager = ReaderManager()
            stripeManager =
                StripeManager(context, readerManager, TransportManager.getInstance().cabApiClient)
        }
        return stripeManager
    }
}
