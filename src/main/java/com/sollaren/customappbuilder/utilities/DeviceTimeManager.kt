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
    /** Time between two checks; the fast one while TestManager.fastDeviceTimeCheck is 1 ("fdtc"). */
    const val CHECK_INTERVAL_MS = 60 * 60 * 1000L
    const val FAST_CHECK_INTERVAL_MS = 60 * 1000L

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
     * Starts the check when its interval has passed since the last one (or the device clock went
     * back before it) and keeps its time. Returns false when no check is made (not initialised
     * yet, or within the interval); the listener is then not called.
     */
    fun checkDeviceTime(activity: FragmentActivity, fragment: Fragment?, listener: Listener?): Boolean {
        val client = cabApiClient
        val da = dataAccess
        if (client == null || da == null) {
            Log.debug("checkDeviceTime(): Not initialized")
            return false
        }
        val now = System.currentTimeMillis()
        val interval = if (TestManager.fastDeviceTimeCheck == 1) FAST_CHECK_INTERVAL_MS else CHECK_INTERVAL_MS
        if (now >= da.lastDeviceTimeCheckAtMs && now - da.lastDeviceTimeCheckAtMs < interval) {
            Log.debug("checkDeviceTime(): Checked less than {} ms ago", interval)
            return false
        }
        da.saveLastDeviceTimeCheckAtMs(now)
        client.getUtcTime(TAG, DeviceTimeCheckListener(Ref.LongRef(), Ref.LongRef(), activity, fragment, listener))
        return true
    }
}
