package com.sollaren.customappbuilder.utilities

import android.app.Activity
import android.content.Intent
import android.net.Uri

import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.models.Module
import com.sollaren.customappbuilder.models.ModuleType

import org.slf4j.LoggerFactory

/**
 * Handles the app's deep links, `<scheme>://<target>`:
 * - `home`: the module menu;
 * - `form?module=<ApiModuleId>&name=<form name>&<ApiFieldId>=<value>...`: opens the form module
 *   with that API module id, the other query parameters pre-filling the fields with those API
 *   field ids (`name` only names the form when it is not found);
 * - `dispatching`, `messaging`, `mytransfers`, `timekeeping`: that module's screen, when the
 *   module is present.
 * Links are held back (DELAY, kept in savedDeepLink until processed) or dropped (DISABLE) while
 * other work is on screen.
 */
class DeepLinkManager {

    enum class DeepLinksControl { ALLOW, DELAY, DISABLE }

    interface Listener {
        fun onFormModuleNotFound(savedFormName: String?)
        fun onModuleNotFound(moduleName: String)
        fun onDispatchingLink()
        fun onFormStart(formModule: Module, apiFieldValues: HashMap<String, String>?)
        fun onHomeLink()
        fun onInvalidLink()
        fun onMessagingLink()
        fun onMyTransfersLink()
        fun onTimekeepingLink()
    }

    companion object {
        private val Log = LoggerFactory.getLogger(DeepLinkManager::class.java)

        const val HOST_HOME = "home"
        const val HOST_FORM = "form"
        const val HOST_DISPATCHING = "dispatching"
        const val HOST_MESSAGING = "messaging"
        const val HOST_MY_TRANSFERS = "mytransfers"
        const val HOST_TIMEKEEPING = "timekeeping"
        const val PARAM_MODULE = "module"
        const val PARAM_NAME = "name"

        @Volatile
        private var controlStatus = DeepLinksControl.ALLOW

        @JvmStatic
        val deepLinksControlStatus: DeepLinksControl
            get() = controlStatus

        @JvmStatic
        fun setDeepLinksControlStatus(status: DeepLinksControl) {
            Log.debug("setDeepLinksControlStatus(): {}", status)
            controlStatus = status
        }

        /**
         * A link that arrived while links were delayed.
         */
        @JvmStatic
        @Volatile
        var savedDeepLink: Uri? = null

        @JvmStatic
        fun hasDeepLink(intent: Intent?): Boolean = intent?.data != null

        @JvmStatic
        fun clearDeepLink(intent: Intent?) {
            intent?.data = null
        }
    }

    /**
     * Handles the link in the intent, or else the saved one, and removes it from the intent so a
     * restart that reuses the intent does not act on it again. Returns true when a link was
     * handled.
     */
    fun processDeepLink(activity: Activity, scheme: String, intent: Intent?, dataAccess: IDataAccess, listener: Listener): Boolean {
        val status = deepLinksControlStatus
        val uri = intent?.data ?: savedDeepLink ?: return false
        if (!scheme.equals(uri.scheme, ignoreCase = true)) {
            return false
        }
        clearDeepLink(intent)
        when (status) {
            DeepLinksControl.DISABLE -> {
                Log.debug("processDeepLink(): Links disabled - discarding link")
                savedDeepLink = null
                return false
            }
            DeepLinksControl.DELAY -> {
                Log.debug("processDeepLink(): Links delayed - saving link")
                savedDeepLink = uri
                return false
            }
            DeepLinksControl.ALLOW -> savedDeepLink = null
        }

        Log.debug("processDeepLink(): activity={}, host={}", activity.localClassName, uri.host)
        when (uri.host?.lowercase()) {
            HOST_HOME -> listener.onHomeLink()
            HOST_FORM -> processFormLink(uri, dataAccess, listener)
            HOST_DISPATCHING -> if (hasModule(dataAccess, ModuleType.Dispatching)) listener.onDispatchingLink() else listener.onModuleNotFound(uri.host!!)
            HOST_MESSAGING -> if (hasModule(dataAccess, ModuleType.Messaging)) listener.onMessagingLink() else listener.onModuleNotFound(uri.host!!)
            HOST_MY_TRANSFERS -> if (hasModule(dataAccess, ModuleType.FormRouting)) listener.onMyTransfersLink() else listener.onModuleNotFound(uri.host!!)
            HOST_TIMEKEEPING -> if (hasModule(dataAccess, ModuleType.TimeKeeping)) listener.onTimekeepingLink() else listener.onModuleNotFound(uri.host!!)
            else -> listener.onInvalidLink()
        }
        return true
    }

    private fun hasModule(dataAccess: IDataAccess, moduleType: ModuleType): Boolean = dataAccess.getModule(moduleType) != null

    private fun processFormLink(uri: Uri, dataAccess: IDataAccess, listener: Listener) {
        val apiModuleId = if (uri.isHierarchical) uri.getQueryParameter(PARAM_MODULE) else null
        if (apiModuleId.isNullOrEmpty()) {
            listener.onInvalidLink()
            return
        }
        val module = dataAccess.getModuleByApiModuleId(apiModuleId)
        if (module == null || module.type != ModuleType.Form) {
            listener.onFormModuleNotFound(uri.getQueryParameter(PARAM_NAME) ?: apiModuleId)
            return
        }
        val apiFieldValues = HashMap<String, String>()
        for (name in uri.queryParameterNames) {
            if (name != PARAM_MODULE && name != PARAM_NAME) {
                apiFieldValues[name] = uri.getQueryParameter(name) ?: ""
            }
        }
        listener.onFormStart(module, if (apiFieldValues.isEmpty()) null else apiFieldValues)
    }
}
