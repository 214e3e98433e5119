/*
 * Stand-in for the card-reader SDK's TerminalApplicationDelegate (com.stripe.stripeterminal, 2.x
 * API as this app calls it); see Terminal.kt (README, "Stand-ins").
 */
package com.stripe.stripeterminal

import android.app.Application
import android.content.ComponentCallbacks2

/** The application's lifecycle, handed on to the terminal. */
object TerminalApplicationDelegate {
    /** Nothing to set up: the simulated terminal keeps no per-process resources but its token. */
    @JvmStatic
    fun onCreate(application: Application) {
    }

    /** Once the app is in the background and memory is trimmed, the terminal lets go of its connection token. */
    @JvmStatic
    fun onTrimMemory(application: Application, level: Int) {
        if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND && Terminal.isInitialized()) {
            Terminal.getInstance().releaseConnectionToken()
        }
    }
}
