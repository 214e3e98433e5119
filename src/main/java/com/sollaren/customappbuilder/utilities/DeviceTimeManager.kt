package com.sollaren.customappbuilder.utilities

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.transport.ICabApiClient
import com.sollaren.customappbuilder.ui.view.AlertDialogWrapper

import kotlin.jvm.internal.Ref

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Compares the device clock with the server's time (GET /api/v1/currenttime). The answer is
 * handled by DeviceTimeCheckListener: more than a minute off shows the bad device time dialog,
 * otherwise the listener is told the check finished.
 */
object DeviceTimeManager {
    val Log: Logger = LoggerFactory.getLogger(DeviceTimeManager::class.java)

    private const val TAG = "DeviceTimeCheck"

    lateinit var alertDialogWrapper: AlertDialogWrapper
        private set

    private var dataAccess: IDataAccess? = null
    private var cabApiClient: ICabApiClient? = null

    interface Listener {
        /**
         * @param result true when the time could not be checked
         */
        fun onTimeCheckFinished(result: Boolean)
    }

    fun init(dataAccess: IDataAccess, cabApiClient: ICabApiClient, alertDialogWrapper: AlertDialogWrapper) {
        this.dataAccess = dataAccess
        this.cabApiClient = cabApiClient
        this.alertDialogWrapper = alertDialogWrapper
    }

    /**
     * Starts the check. Returns false when it cannot be made (not initialised yet); the listener
     * is then not called.
     */
    fun checkDeviceTime(activity: FragmentActivity, fragment: Fragment?, listener: Listener?): Boolean {
        val client = cabApiClient
        if (client == null) {
            Log.debug("checkDeviceTime(): Not initialized")
            return false
        }
        client.getUtcTime(TAG, DeviceTimeCheckListener(Ref.LongRef(), Ref.LongRef(), activity, fragment, listener))
        return true
    }
}
