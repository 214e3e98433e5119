/*
 * Drives Android runtime permission requests for a FragmentActivity or an optional Fragment, and
 * records outcomes in a caller-supplied string set that the listener persists. requestPermissions
 * stores the request state and then reports a grant, ignores a repeat request while a
 * request-in-progress marker is in that set, reports a denial without prompting, shows an info
 * dialog, or issues the platform request. The host must pass onRequestPermissionsResult and the
 * info dialog's positive and negative callbacks back to this class. Those paths clear the marker
 * and end in listener.onGranted or onDenied, or they show the info dialog again. The same set also
 * holds flags for GPS tracking and unused app restrictions, and the restriction status is read
 * asynchronously on the main executor.
 */
package com.sollaren.customappbuilder.utilities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.core.content.PackageManagerCompat
import androidx.core.content.UnusedAppRestrictionsConstants
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.sollaren.customappbuilder.ui.fragment.PermissionInfoDialogFragment
import com.att.workforcemanager.sec.R
import com.google.common.util.concurrent.ListenableFuture
import org.slf4j.LoggerFactory

/**
 * Handles requesting permissions.
 * Keeps track of previously denied permissions and asks for permissions accordingly.
 */
class PermissionManager(val activity: FragmentActivity, val fragment: Fragment?) {

    /**
     * onDenied gets the comma-joined requested list and the list still ungranted at that moment.
     * onGranted's flag is true only when everything was already granted before any prompt.
     * savePermissionHistory is called after each change this instance makes to the set, so the
     * caller can persist it.
     */
    interface Listener {
        fun onDenied(requested: String, denied: String)
        fun onGranted(permissions: String, previouslyGranted: Boolean)
        fun savePermissionHistory(permissionHistory: Set<String>)
    }

    /**
     * Set to true wherever a denial is recorded as final. This class never resets it to false.
     */
    var neverAskAgainEnabled: Boolean = false
    /**
     * True only after a status result of API_30_BACKPORT, API_30 or API_31.
     */
    var unusedAppResctrictionsStatus: Boolean = false
    /**
     * Assigned by requestPermissions, and also by showUnusedAppRestrictionsInfoDialog, before any
     * dialog callback that uses it.
     */
    private lateinit var listener: Listener
    /**
     * Only requestPermissions assigns this. dialogNegative's info branch and
     * onRequestPermissionsResult read it, so a request must have been made first.
     */
    private lateinit var permissions: Array<String>
    private lateinit var permissionHistory: MutableSet<String>
    /**
     * -1 means no info dialog is configured. Rationale handling is then skipped, and every denial
     * is final.
     */
    private var infoDialogMessageId: Int = -1
    private var bypassWhenNeverAskAgain: Boolean = false

    companion object {
        private val Log = LoggerFactory.getLogger(PermissionManager::class.java)

        private const val DIALOG_ID_INFO = 500
        /**
         * Also used as the platform request code. onRequestPermissionsResult accepts only this
         * code.
         */
        private const val DIALOG_ID_PERMISSION_REQUEST = 501

        const val DIALOG_ID_BACKGROUND_TRACKING_DISCLOSURE = 502
        const val DIALOG_ID_UNUSED_APP_RESTRICTIONS_INFO_DIALOG = 503
        const val DIALOG_ID_UNUSED_APP_RESTRICTIONS_DIALOG = 504

        /**
         * These markers live in the same set as the joined permission lists that record denials.
         */
        private const val UNUSED_APP_RESTRICTIONS_REQUEST_DISABLED = "unused_app_restrictions_request_disabled"
        private const val GPS_TRACKING_PERMISSIONS_GRANTED = "gps_tracking_permissions_granted"
        private const val GPS_TRACKING_PERMISSIONS_DISABLED = "gps_tracking_permissions_disabled"
        private const val REQUEST_IN_PROGRESS = "request_in_progress"

        @JvmStatic
        fun checkPermissions(context: Context, permissions: Array<String>): Boolean {
            // True when no permission fails the check, so an empty array yields true.
            return permissions.firstOrNull { permission ->
                checkPermission(context, permission) == false
            } == null
        }

        @JvmStatic
        fun checkPermission(context: Context, permission: String): Boolean {
            return if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                true
            } else {
                false
            }
        }

        @JvmStatic
        fun clearRequestInProgress(permissionHistory: MutableSet<String>): MutableSet<String> {
            // Unlike the instance version, this does not notify a listener. It mutates the given
            // set and returns it, and the caller must persist it.
            permissionHistory.remove(REQUEST_IN_PROGRESS)

            return permissionHistory
        }
    }

    private fun alreadyDeniedPermission(permissions: Array<String>): Boolean {
        // The key is joinToString with the default ", " separator, so order and exact membership
        // matter. A denial recorded as "A, B" does not match a later request for [B, A] or for
        // [A].
        return permissionHistory.contains(permissions.joinToString())
    }

    private fun clearRequestInProgress() {
        permissionHistory.remove(REQUEST_IN_PROGRESS)
        listener.savePermissionHistory(permissionHistory)
    }

    private fun doPermissionsRequest() {
        Log.debug("doPermissionsRequest(): permissions={}", permissions.joinToString())

        // On a first-ever request no rationale is shown either, so the history check tells a first
        // ask apart from a permission the user blocked. Only the blocked case goes to app
        // settings.
        if (neverAskAgain(permissions)) {
            if (alreadyDeniedPermission(permissions)) {
                // Send the user to the settings screen
                showAppSettings()

                return
            }
        }

        // The marker is set and persisted before the platform call. The result is then accepted by
        // onRequestPermissionsResult, and a second requestPermissions in the meantime is ignored.
        setRequestInProgress()

        // The result arrives in the fragment's or the activity's onRequestPermissionsResult, and
        // that must forward it here.
        if (fragment != null) {
            fragment.requestPermissions(permissions, DIALOG_ID_PERMISSION_REQUEST)
        } else {
            activity.requestPermissions(permissions, DIALOG_ID_PERMISSION_REQUEST)
        }
    }

    /**
     * Feeds the second argument of onDenied and reflects the current grant state, not the
     * platform's result arrays.
     */
    private fun getUnapprovedPermissions(permissions: Array<String>): Array<String> {
        return permissions.filter { permission ->
            checkPermission(activity, permission) == false
        }.toTypedArray()
    }

    private fun handleUnusedAppRestrictionsStatusResult(status: Int) {
        // Any status value not listed leaves the field unchanged.
        when (status) {
            UnusedAppRestrictionsConstants.DISABLED -> {
                Log.debug("handleUnusedAppRestrictionsStatusResult(): Disabled")
                unusedAppResctrictionsStatus = false
            }
            UnusedAppRestrictionsConstants.ERROR -> {
                Log.error("handleUnusedAppRestrictionsStatusResult(): Error checking status")
                unusedAppResctrictionsStatus = false
            }
            UnusedAppRestrictionsConstants.FEATURE_NOT_AVAILABLE -> {
                Log.debug("handleUnusedAppRestrictionsStatusResult(): Not available")
                unusedAppResctrictionsStatus = false
            }
            UnusedAppRestrictionsConstants.API_30_BACKPORT,
            UnusedAppRestrictionsConstants.API_30,
            UnusedAppRestrictionsConstants.API_31 -> {
                Log.debug("handleUnusedAppRestrictionsStatusResult(): Enabled")
                unusedAppResctrictionsStatus = true
            }
        }
    }

    /**
     * @return
     * true    If there is a permission request in progress
     * false   If there is no permission request in progress
     */
    private fun isRequestInProgress(): Boolean {
        // Before requestPermissions or showUnusedAppRestrictionsInfoDialog has assigned the set,
        // no request can be in progress, so results are ignored.
        if (!::permissionHistory.isInitialized) {
            return false
        }

        return permissionHistory.contains(REQUEST_IN_PROGRESS)
    }

    /**
     * Checks if no rationale should be shown for any of the specified permissions.
     */
    private fun neverAskAgain(permissions: Array<String>): Boolean {
        // True only when no permission in the array would show a rationale. The helper stops at
        // the first permission that would.
        val neverAskAgain = !shouldShowRequestPermissionsRationale(permissions)

        Log.debug("neverAskAgain(): {}, permissions={}", neverAskAgain, permissions.joinToString())

        return neverAskAgain
    }

    private fun permissionsDenied(callerName: String, permissions: Array<String>) {
        val permissionsRequested = permissions.joinToString()
        // Computed before the listener is called, so it lists exactly what was still ungranted at
        // denial time.
        val permissionsDenied = getUnapprovedPermissions(permissions).joinToString()

        // The marker is cleared and persisted before the listener runs, so a listener that starts
        // a new request is not blocked as a duplicate.
        clearRequestInProgress()

        Log.debug("{}(): Permissions denied, permissions requested={}, denied={}", callerName, permissionsRequested, permissionsDenied)
        listener.onDenied(permissionsRequested, permissionsDenied)
    }

    private fun permissionsGranted(callerName: String, permissions: Array<String>, prevouslyGranted: Boolean) {
        val permissionsGranted = permissions.joinToString()

        Log.debug("{}(): All permissions granted, permissions={}, previously granted={}", callerName, permissionsGranted, prevouslyGranted)

        clearRequestInProgress()

        listener.onGranted(permissionsGranted, prevouslyGranted)
    }

    private fun savePermissionHistory(permissions: Array<String>) {
        // Records the exact joined list as denied. Because this is a set, repeat denials add
        // nothing.
        permissionHistory.add(permissions.joinToString())
        listener.savePermissionHistory(permissionHistory)
    }

    private fun setRequestInProgress() {
        permissionHistory.add(REQUEST_IN_PROGRESS)
        listener.savePermissionHistory(permissionHistory)
    }

    private fun shouldShowRequestPermissionsRationale(permissions: Array<String>): Boolean {
        permissions.forEach { permission ->
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                Log.debug("shouldShowRequestPermissionsRationale(): Should show rationale, permission={}", permission)

                return true
            }
        }

        Log.debug("shouldShowRequestPermissionsRationale(): Should not show rationale, permissions={}", permissions.joinToString())

        return false
    }

    /**
     * Redirects the user to the app settings page so they can enable permissions manually
     */
    private fun showAppSettings() {
        Log.debug("showAppSettings(): Showing")

        // Opens this app's own details screen in system settings, where the user can grant
        // permissions manually.
        val uri = Uri.fromParts("package", activity.packageName, null)
        val intent = Intent()

        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.data = uri
        activity.startActivity(intent)
    }

    /**
     * Shows a dialog explaining why a permission is required
     */
    private fun showPermissionInfoDialog() {
        Log.debug("showPermissionInfoDialog(): Showing")

        // With a fragment, the dialog goes in the fragment's parent manager, and its callbacks are
        // routed through setTargetFragment. Otherwise it goes in the activity's manager.
        val fragmentManager = fragment?.parentFragmentManager ?: activity.supportFragmentManager
        val dialogFragment = PermissionInfoDialogFragment.newInstance(DIALOG_ID_INFO, infoDialogMessageId, false)

        if (fragment != null) {
            dialogFragment.setTargetFragment(fragment, 0)
        }

        // All dialogs from this class share this tag. If any of them is already showing, no new
        // info dialog is added.
        if (fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.PermissionInfoDialogFragment") == null) {
            dialogFragment.show(fragmentManager, "com.sollaren.customappbuilder.ui.fragment.PermissionInfoDialogFragment")
        }
    }

    /**
     * Fine and coarse location are always required. On API 29 and later, activity recognition and
     * background location are also required, and every one must be granted.
     */
    fun allBackgroundTrackingPermissionsGranted(context: Context): Boolean {
        val permissions = arrayListOf<String>()

        //
        // Always have to have at least fine/coarse location.  It is poor form to just check background location.
        // This is the ones the user has to allow when prompted.
        //
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION) // ACCURACY_FINE
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION) // ACCURACY_COARSE

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //
            // These permissions are only required for API 29 and greater
            //
            permissions.add(Manifest.permission.ACTIVITY_RECOGNITION)
            permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }

        return checkPermissions(context, permissions.toTypedArray())
    }

    fun allLocationPermissionsGranted(context: Context): Boolean {
        val permissions = arrayListOf<String>()

        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION) // ACCURACY_FINE
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION) // ACCURACY_COARSE

        return checkPermissions(context, permissions.toTypedArray())
    }

    /**
     * Returns false for ids it does not own, such as the background tracking disclosure, so the
     * caller can handle those. tag is ignored.
     */
    fun dialogNegative(dialogId: Int, tag: Any?): Boolean {
        var handled = true

        when (dialogId) {
            DIALOG_ID_INFO -> {
                Log.debug("dialogNegative(): Permission info dialog cancelled")

                // Cancelling the info dialog counts as a final denial. The joined list is
                // recorded, so a later requestPermissions for the same list reports a denial
                // without prompting once no rationale applies.
                neverAskAgainEnabled = true
                savePermissionHistory(permissions)

                permissionsDenied("dialogNegative", permissions)
            }
            DIALOG_ID_UNUSED_APP_RESTRICTIONS_INFO_DIALOG -> {
                Log.debug("dialogNegative(): Unused app restrictions info dialog cancelled")
                // Persists an opt-out flag that callers can read through
                // getUnusedAppRestrictionsRequestDisabled. Nothing else in this class reads it.
                permissionHistory.add(UNUSED_APP_RESTRICTIONS_REQUEST_DISABLED)

                listener.savePermissionHistory(permissionHistory)
            }
            else -> {
                handled = false
            }
        }

        return handled
    }

    fun dialogPositive(dialogId: Int, tag: Any?): Boolean {
        var handled = true

        when (dialogId) {
            DIALOG_ID_INFO -> {
                Log.debug("dialogPositive(): Permission info dialog ok'd")

                // Accepting the info dialog leads to the platform prompt, or to app settings if
                // that list was already denied with no rationale left.
                doPermissionsRequest()
            }
            DIALOG_ID_UNUSED_APP_RESTRICTIONS_INFO_DIALOG -> {
                Log.debug("dialogPositive(): Showing unused app restrictions settings")

                showUnusedAppRestrictionsSettings()
            }
            else -> {
                handled = false
            }
        }

        return handled
    }

    /**
     * If there is a permission request in progress, handles permission request callbacks as follows:
     *
     * Permissions were granted, notifies the listener with the requested permissions
     * Permissions were denied and no rationale is shown, notifies the listener with the requested permissions
     * Permissions were denied and a rationale should be shown, shows the info dialog again
     *
     * @param requestCode
     * @param permissionsResults
     * @param grantResults
     */
    fun onRequestPermissionsResult(requestCode: Int, permissionsResults: Array<String>, grantResults: IntArray) {
        Log.debug("onRequestPermissionsResult(): requestCode={}, permissions={}, grantResults={}",
                requestCode, permissionsResults.joinToString(), grantResults.joinToString())

        // Results that arrive without the marker are dropped, such as those from an unrelated
        // request or a repeated callback.
        if (isRequestInProgress() == false) {
            Log.debug("onRequestPermissionsResult(): No permission request in progress")

            return
        }

        // Cleared before the request code is checked, so even an invalid code ends the in-progress
        // state.
        clearRequestInProgress()

        when (requestCode) {
            DIALOG_ID_PERMISSION_REQUEST -> {
                // Re-checks the stored permissions rather than reading grantResults, so a partial
                // grant counts as a denial.
                if (checkPermissions(activity, permissions) == true) {
                    permissionsGranted("onRequestPermissionsResult", permissions, false)
                } else {
                    var rationaleShown = false

                    // While a rationale applies and a message is configured, the info dialog is
                    // shown again instead of denying. For example, a first denial shows the dialog
                    // again. A later denial with "don't ask again" returns no rationale, so it is
                    // recorded and reported as denied.
                    if (infoDialogMessageId != -1) {
                        if (shouldShowRequestPermissionsRationale(permissions)) {
                            Log.debug("onRequestPermissionsResult(): Permissions denied - showing rationale")
                            rationaleShown = true

                            showPermissionInfoDialog()
                        }
                    }

                    if (rationaleShown == false) {
                        neverAskAgainEnabled = true
                        savePermissionHistory(permissions)

                        permissionsDenied("onRequestPermissionsResult", permissions)
                    }
                }
            }
            else -> {
                // The in-progress marker was already cleared above, so no listener callback
                // follows.
                Log.error("onPermissionsResult(): Invalid requestCode={}", requestCode)
            }
        }
    }

    fun refreshUnusedAppRestrictionsStatus() {
        // Stays false until the asynchronous status result arrives.
        unusedAppResctrictionsStatus = false

        requestUnusedAppRestrictionsStatus(activity)
    }

    fun requestPermissions(permissionsRequested: Array<String>, permissionHistory: MutableSet<String>, listener: Listener, infoDialogMessageId: Int, lazyInfoDialogShow: Boolean, bypassWhenNeverAskAgain: Boolean) {
        permissions = permissionsRequested
        this.permissionHistory = permissionHistory
        this.listener = listener
        this.infoDialogMessageId = infoDialogMessageId
        this.bypassWhenNeverAskAgain = bypassWhenNeverAskAgain

        // Read before anything else changes the history.
        val alreadyDenied = alreadyDeniedPermission(permissions)

        Log.debug("requestPermissions(): permissions={}, permissionHistory={}, infoDialogMessageId={}, lazyInfoDialogShow={}, bypassWhenNeverAskAgain={}, alreadyDenied={}",
                permissionsRequested, permissionHistory.joinToString(), infoDialogMessageId, lazyInfoDialogShow, bypassWhenNeverAskAgain, alreadyDenied)

        // Branch order matters. An existing grant wins, then a pending request, then a final
        // denial, then the eager info dialog, and otherwise the platform prompt. For example, with
        // a message id and lazyInfoDialogShow true, the prompt appears first, and the dialog
        // appears only after a denial that has a rationale.
        if (checkPermissions(activity, permissionsRequested) == true) {
            permissionsGranted("requestPermissions", permissionsRequested, true)
        } else if (isRequestInProgress() == true) {
            Log.debug("requestPermissions(): Request is already in progress")
        } else if (neverAskAgain(permissionsRequested) && alreadyDenied && !bypassWhenNeverAskAgain) {
            // Reached only when no rationale applies, this exact list was denied before, and
            // bypassWhenNeverAskAgain is false. With bypass true, flow continues, and
            // doPermissionsRequest may then open app settings.
            neverAskAgainEnabled = true

            permissionsDenied("requestPermissions", permissionsRequested)
        } else if (infoDialogMessageId != -1 && !lazyInfoDialogShow) {
            showPermissionInfoDialog()
        } else {
            doPermissionsRequest()
        }
    }

    /**
     * Checks if unused app restrictions is supported on the device
     */
    fun requestUnusedAppRestrictionsStatus(context: Context) {
        Log.debug("requestUnusedAppRestrictionsStatus(): Enter")

        // The future is queried with the application context. The listener runs on the main
        // executor, so the field changes on the main thread after the future completes, and get()
        // does not block.
        val unusedAppRestrictionsStatus: ListenableFuture<Int> =
            PackageManagerCompat.getUnusedAppRestrictionsStatus(context.applicationContext)

        unusedAppRestrictionsStatus.addListener(Runnable {
                handleUnusedAppRestrictionsStatusResult(unusedAppRestrictionsStatus.get())
            },
            ContextCompat.getMainExecutor(context.applicationContext))
    }

    /**
     * Adds the flag to the given set and returns that same set without notifying a listener, so
     * the caller must persist it.
     */
    fun setGpsTrackingPermissionsDisabled(permissionHistory: MutableSet<String>): MutableSet<String> {
        Log.debug("setGpsTrackingPermissionsDisabled(): Enter")

        permissionHistory.add(GPS_TRACKING_PERMISSIONS_DISABLED)

        return permissionHistory
    }

    /**
     * Mutates and returns the given set as above, and the caller persists the result.
     */
    fun setGpsTrackingPermissionsGranted(permissionHistory: MutableSet<String>): MutableSet<String> {
        Log.debug("setGpsTrackingPermissionsGranted(): Enter")

        permissionHistory.add(GPS_TRACKING_PERMISSIONS_GRANTED)

        return permissionHistory
    }

    fun showBackgroundTrackingDisclosureDialog() {
        Log.debug("showBackgroundTrackingDisclosureDialog(): Showing")

        val fragmentManager = fragment?.parentFragmentManager ?: activity.supportFragmentManager
        // Uses a fixed message, and its dialog id is not handled by dialogPositive or
        // dialogNegative, so the host must react to it.
        val dialogFragment = PermissionInfoDialogFragment.newInstance(DIALOG_ID_BACKGROUND_TRACKING_DISCLOSURE, R.string.background_tracking_disclosure, true)

        if (fragment != null) {
            dialogFragment.setTargetFragment(fragment, 0)
        }

        if (fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.PermissionInfoDialogFragment") == null) {
            dialogFragment.show(fragmentManager, "com.sollaren.customappbuilder.ui.fragment.PermissionInfoDialogFragment")
        }
    }

    /**
     * Shows the dialog describing the unused app restrictions feature and its effect on the app
     */
    fun showUnusedAppRestrictionsInfoDialog(permissionHistory: MutableSet<String>, listener: Listener) {
        // Stores the history and listener so dialogNegative can record the opt-out flag.
        // permissions is left untouched.
        this.permissionHistory = permissionHistory
        this.listener = listener

        Log.debug("showUnusedAppRestrictionsInfoDialog(): Showing")

        val fragmentManager = fragment?.parentFragmentManager ?: activity.supportFragmentManager
        val dialogFragment = PermissionInfoDialogFragment.newInstance(DIALOG_ID_UNUSED_APP_RESTRICTIONS_INFO_DIALOG, R.string.unused_app_restrictions_info, false)

        if (fragment != null) {
            dialogFragment.setTargetFragment(fragment, 0)
        }

        // Unlike the other dialogs, this one is skipped only when a dialog with this tag already
        // carries this dialog id. It is still shown when another dialog from this class is open.
        val existingFragment = fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.PermissionInfoDialogFragment") as PermissionInfoDialogFragment?

        if (existingFragment == null || existingFragment.hasDialogId(DIALOG_ID_UNUSED_APP_RESTRICTIONS_INFO_DIALOG) == false) {
            dialogFragment.show(fragmentManager, "com.sollaren.customappbuilder.ui.fragment.PermissionInfoDialogFragment")
        }
    }

    /**
     * Shows the system settings screen for managing unused app restrictions
     */
    fun showUnusedAppRestrictionsSettings() {
        Log.debug("showUnusedAppRestrictionsSettings(): Showing")

        val intent = IntentCompat.createManageUnusedAppRestrictionsIntent(activity, activity.packageName);

        // Always launched from the activity, even when a fragment is present, so the result with
        // this request code arrives in the activity's onActivityResult.
        activity.startActivityForResult(intent, DIALOG_ID_UNUSED_APP_RESTRICTIONS_DIALOG)
    }

    /**
     * Each getter only reads a flag from the set passed in, not from the instance's stored
     * history.
     */
    fun getGpsTrackingPermissionsDisabled(permissionHistory: Set<String>): Boolean {
        return permissionHistory.contains(GPS_TRACKING_PERMISSIONS_DISABLED)
    }

    fun getGpsTrackingPermissionsGranted(permissionHistory: Set<String>): Boolean {
        return permissionHistory.contains(GPS_TRACKING_PERMISSIONS_GRANTED)
    }

    fun getUnusedAppRestrictionsRequestDisabled(permissionHistory: Set<String>): Boolean {
        return permissionHistory.contains(UNUSED_APP_RESTRICTIONS_REQUEST_DISABLED)
    }
}
