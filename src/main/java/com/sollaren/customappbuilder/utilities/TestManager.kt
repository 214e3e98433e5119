/*
 * Handles test hooks sent by broadcast. In debug builds the object's initializer registers a
 * receiver for the TEST action, and each intent's mode extra then chooses a flag to set or an
 * action to trigger. The flags are public mutable fields, starting at DISABLED (-1), for other
 * code to read. Registration happens in init, so nothing is received until TestManager is first
 * accessed.
 */
package com.sollaren.customappbuilder.utilities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.core.content.ContextCompat

import com.sollaren.customappbuilder.jobs.PasswordStatusJob
import com.sollaren.customappbuilder.main.MainApp

import com.att.workforcemanager.sec.BuildConfig
import com.microsoft.appcenter.crashes.Crashes

import org.slf4j.Logger
import org.slf4j.LoggerFactory

object TestManager {
    /**
     * These are the extra keys and the mode values that handleBroadcast compares against.
     */
    private const val DAYS_ARG = "days"
    private const val ENABLED_ARG = "en"
    private const val FORCE_CRASH = "force_crash"
    private const val FORCE_ERROR = "force_error"
    private const val MANGLE_INTENT_ACTION = "mia"
    private const val MODE = "mode"
    private const val PASSWORD_EXPIRE_DAYS_MODE_ARG = "ped"
    private const val DISABLE_TRANSFER_TIME_CHECK = "dttc"
    private const val ROOT_TEST_MODE_ARG = "rtm"
    private const val FAST_DEVICE_TIME_CHECK = "fdtc"
    const val DISABLED = -1
    const val ENABLED = 1
    /**
     * -1 equals DISABLED, and a broadcast that omits its int extra also resets a flag to DISABLED
     * through the getIntExtra default.
     */
    var passwordExpireDays = -1
    var rootTestMode = -1
    var mangleIntentAction = -1
    var fastDeviceTimeCheck = -1
    var disableTransferTimeCheck = -1

    private val Log: Logger = LoggerFactory.getLogger(TestManager::class.java)

    private val broadcastReceiver: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // handleBroadcast runs only when Utilities.validateIntentAction returns true for
                // this intent, this action and a null third argument.
                if (Utilities.validateIntentAction(intent,
                                "com.sollaren.customappbuilder.broadcast.TEST", null)) {
                    handleBroadcast(intent, context)
                }
            }
        }
    }

    /**
     * Because it is internal, code in the same module can call it directly without a broadcast.
     */
    internal fun handleBroadcast(intent: Intent?, context: Context?) {
        if (intent != null) {
            val mode: String? = intent.getStringExtra(MODE)
            Log.debug("handleBroadcast(): mode={}", mode)
            if (mode != null) {
                when (mode) {

                    PASSWORD_EXPIRE_DAYS_MODE_ARG -> {
                        // For example, mode=ped with days=3 stores 3 and then starts
                        // PasswordStatusJob, while a missing days extra stores DISABLED.
                        passwordExpireDays = intent.getIntExtra(DAYS_ARG, DISABLED)
                        Log.debug("handleBroadcast(): days={}", passwordExpireDays)
                        PasswordStatusJob.startJob()
                        return
                    }

                    FORCE_CRASH -> {
                        Log.debug("handleBroadcast(): Forcing Crash via adb command")
                        // The exception is not caught here, so it propagates out of onReceive.
                        throw Exception("Test exception")
                    }

                    FORCE_ERROR -> {
                        Log.debug("handleBroadcast(): Forcing non-fatal error via adb command")
                        // The error is reported through App Center Crashes as non-fatal, and the
                        // message is shown only when a context was delivered.
                        Crashes.trackError(Exception("Non-fatal exception"))
                        if (context != null) {
                            Utilities.showMessage(context, "A Non-fatal error has been sent")
                        }
                        return
                    }

                    DISABLE_TRANSFER_TIME_CHECK -> {
                        // Each on/off mode reads the "en" extra, which is expected to be ENABLED
                        // (1) or DISABLED, but any other int is stored as it is.
                        disableTransferTimeCheck = intent.getIntExtra(ENABLED_ARG, DISABLED)
                        Log.debug("handleBroadcast(): enabled={}", disableTransferTimeCheck)
                        return
                    }

                    MANGLE_INTENT_ACTION -> {
                        mangleIntentAction = intent.getIntExtra(ENABLED_ARG, DISABLED)
                        Log.debug("handleBroadcast(): enabled={}", mangleIntentAction)
                        return
                    }

                    ROOT_TEST_MODE_ARG -> {
                        rootTestMode = intent.getIntExtra(ENABLED_ARG, DISABLED)
                        Log.debug("handleBroadcast(): enabled={}", rootTestMode)
                        return
                    }

                    FAST_DEVICE_TIME_CHECK -> {
                        fastDeviceTimeCheck = intent.getIntExtra(ENABLED_ARG, DISABLED)
                        Log.debug("handleBroadcast(): enabled={}", fastDeviceTimeCheck)
                        return
                    }
                }
            }
            // This is reached only for a null mode or one that matches no branch, since every
            // matched branch returns or throws.
            Log.debug("handleBroadcast(): Invalid mode={}", mode)
        }
    }

    init {
        // The hooks (adb broadcasts) are for debug builds: a release build registers no receiver,
        // so no other app can switch them.
        if (BuildConfig.DEBUG) {
            // MainApp.getAppContext must already return a context the first time TestManager is
            // accessed in a debug build.
            val context = MainApp.getAppContext()
            ContextCompat.registerReceiver(context,
                    broadcastReceiver,
                    IntentFilter("com.sollaren.customappbuilder.broadcast.TEST"),
                    ContextCompat.RECEIVER_EXPORTED)
        }
    }
}
