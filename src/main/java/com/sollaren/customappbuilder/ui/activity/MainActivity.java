/*
 * Hosts the app's main screen and swaps the login, logout, grid or list menu, no-module landing
 * and password fragments inside R.id.activity_main_container. onCreate sends an incomplete startup
 * to the splash screen. Otherwise it takes one of three paths: a deliberate restart, a logged-in
 * start that may refresh settings, or the login screen. onResume checks Play Services and
 * registers the local broadcast receivers, then runs an ordered chain of checks: login error,
 * pending restart, login state, security, download, GPS permissions, background disclosure, unused
 * app restrictions, device time and finally finishOnResume. Login, language change, refresh and
 * module updates all end in restartMainActivity, which relaunches the current intent with a
 * restart flag and timestamp that onCreate compares against saved state.
 */
package com.sollaren.customappbuilder.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollaren.customappbuilder.analytics.Analytics;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory;
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptUtils;
import com.sollaren.customappbuilder.jobs.LogoutJob;
import com.sollaren.customappbuilder.location.LocationService;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.HandsetSecurityLevelType;
import com.sollaren.customappbuilder.models.LanguageItem;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.models.ModuleMenuItem;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.ModuleUpdateAction;
import com.sollaren.customappbuilder.models.ModuleUpdateActionType;
import com.sollaren.customappbuilder.transport.RequestListener;
import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.ui.dialog.DialogURL;
import com.sollaren.customappbuilder.ui.fragment.AboutDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.BaseMenuFragment;
import com.sollaren.customappbuilder.ui.fragment.ChangePasswordFragment;
import com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.DebugDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.InputDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.LanguagePacksDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.LoginFragment;
import com.sollaren.customappbuilder.ui.fragment.LogoutFragment;
import com.sollaren.customappbuilder.ui.fragment.MenuGridFragment;
import com.sollaren.customappbuilder.ui.fragment.MenuListFragment;
import com.sollaren.customappbuilder.ui.fragment.NoModuleLandingFragment;
import com.sollaren.customappbuilder.ui.fragment.PasswordExpirationDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.PasswordExpiredFragment;
import com.sollaren.customappbuilder.ui.fragment.ResetPasswordFragment;
import com.sollaren.customappbuilder.utilities.AppVisibilityMonitor;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.DeepLinkManager;
import com.sollaren.customappbuilder.utilities.DeviceTimeManager;
import com.sollaren.customappbuilder.utilities.ExtAppsManager;
import com.sollaren.customappbuilder.utilities.LocaleManager;
import com.sollaren.customappbuilder.utilities.LogFileLayout;
import com.sollaren.customappbuilder.utilities.PermissionManager;
import com.sollaren.customappbuilder.utilities.SecurityManager;
import com.sollaren.customappbuilder.utilities.SonimSentrifyManager;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.customappbuilder.utilities.WakeLocks;
import com.att.workforcemanager.sec.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.HashMap;
import java.util.Set;

import dagger.hilt.android.AndroidEntryPoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AndroidEntryPoint(BaseActionBarActivity.class)
public class MainActivity extends Hilt_MainActivity implements MainActivityInterface, InputDialogInterface, AlertDialogFragment.Listener, ConfirmDialogFragment.Listener {

    /**
     * Dialog ids given to the input dialogs and to the Play Services error dialog. dialogOk and
     * onActivityResult branch on these values, so each one must stay distinct from the other ids
     * those callbacks test (502, 504, 600).
     */
    public static final int DIALOG_ID_DISABLE_SENTRIFY = 2;
    public static final int DIALOG_ID_PLAY_SERVICES_ISSUE = 9000;
    public static final int DIALOG_ID_SECURITY_ERRORS = 3;
    public static final int DIALOG_ID_URL_SWITCHER = 1;

    /**
     * SHA-1 hex of the password that removes the device lockdown registration; the app holds the
     * digest only, not the password.
     */
    public static final String DISABLE_SENTRIFY = "26ad0e76ee7789d04d2c526865d84cf0948cbc5e";
    /**
     * RESTART and RESTART_TIMESTAMP are intent extras written by restartMainActivity and read in
     * onCreate. The timestamp is also kept in the saved instance state so that onCreate can tell a
     * new restart from a recreation of an old one.
     */
    public static final String RESTART = "restart";
    public static final String RESTART_TIMESTAMP = "restart_timestamp";
    /**
     * Bundle key used to keep unusedAppRestrictionsDisableRequestInProgress across activity
     * recreation.
     */
    public static final String UNUSED_APP_RESTRICTIONS_DISABLE_REQUEST_IN_PROGRESS = "unused_app_restrictions_disable_request_in_progress";
    /**
     * Exact text that dialogOk compares against the input from the DIALOG_ID_URL_SWITCHER dialog
     * before it opens DialogURL.
     */
    public static final String URL_SWITCHER = "8910";

    public static final Logger Log = LoggerFactory.getLogger(MainActivity.class);

    /**
     * Fragment tag under which DialogURL is shown.
     */
    public static String DIALOG_URL_TAG = "dialog_url_tag";

    /**
     * Set when a login, refresh or language download finishes while the app is not visible.
     * onResume consumes it, clears it and performs the deferred restartMainActivity.
     */
    private boolean needMainActivityRestart = false;
    /**
     * Stops onResume from starting a second GPS permission flow while one is already on screen.
     * The background tracking disclosure dialog also sets it. The denial callbacks, the background
     * permission grant and dialogPositive(502) clear it.
     */
    private boolean gpsPermissionsRequestInProgress = false;
    /**
     * Copied from the RESTART_TIMESTAMP extra in onCreate and saved in onSaveInstanceState. A
     * recreated activity whose saved value equals the intent's value has already handled that
     * restart.
     */
    private long restartTimestamp = 0;

    /**
     * True from the moment the unused app restrictions info dialog is requested until
     * onActivityResult receives request code 504. It is restored from the bundle so that a
     * recreated activity keeps waiting instead of asking again.
     */
    private boolean unusedAppRestrictionsDisableRequestInProgress = false;

    private IDataAccess dataAccess;
    private PermissionManager permissionManager;
    private Resources res;

    /**
     * Listens for LOGGED_OUT. Only startLogout registers it, and it is unregistered in
     * finishLogout and onPause, so it is active only while a logout is under way.
     */
    private BroadcastReceiver logoutBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.broadcast.LOGGED_OUT", null)) {
                finishLogout();
            }
        }
    };

    /**
     * Registered in onResume for as long as Play Services is available. A LOGIN_ERROR broadcast
     * begins the full logout sequence.
     */
    private BroadcastReceiver loginErrorBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.broadcast.LOGIN_ERROR", null)) {
                startLogout();
            }
        }
    };

    /**
     * Reads the ModuleUpdateAction extra. Refresh forces a settings refresh flagged as a module
     * update. Removed rebuilds the menu from the stored modules. Any other action downloads the
     * one affected module through updateModule.
     */
    private BroadcastReceiver moduleUpdateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.broadcast.UPDATE_MODULE", null)) {
                ModuleUpdateAction moduleUpdateAction = (ModuleUpdateAction) intent.getSerializableExtra("update_module_action");
                if (moduleUpdateAction.getAction() == ModuleUpdateActionType.Refresh) {
                    refresh(true, true);
                } else if (moduleUpdateAction.getAction() == ModuleUpdateActionType.Removed) {
                    showMenuFragment(false);
                } else {
                    updateModule(moduleUpdateAction);
                }
            }
        }
    };

    /**
     * Passes visibleCheckRequired as true, so a reminder broadcast shows the expiration dialog
     * only when the app and this activity are both visible. The receiver is registered only when
     * BuildConfigUtils.isSecure() holds.
     */
    private BroadcastReceiver passwordExpirationBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {
            if (Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.broadcast.PASSWORD_EXPIRATION_NOTIFY", null)) {
                MainActivity.this.tryShowPasswordExpirationDialogFragment(true);
            }
        }
    };

    /**
     * SecurityManager returning 1 means the check failed; any other value is logged as a pass. The
     * alert uses DIALOG_ID_SECURITY_ERRORS with the device_insecure_error text. Only the
     * not-logged-in path of onCreate runs this check.
     */
    private void checkDeviceRooted() {
        if (SecurityManager.checkDeviceRooted(this) == 1) {
            showAlertDialogFragment(DIALOG_ID_SECURITY_ERRORS, R.string.device_insecure_error, 0);
            Log.error("Root checks failed - device is rooted");
        } else {
            Log.info("Root checks passed - device is not rooted");
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. With showErrorDialog set, a resolvable error
     * shows the system dialog with request code 9000, and its outcome returns through
     * onActivityResult. An unresolvable error shows a toast, finishes the activity and ends the
     * process. Every failure returns false, even when a dialog is showing, so onResume skips all
     * of its work.
     */
    private boolean checkPlayServices(boolean showErrorDialog) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {
            Log.error("Google Play Services check error: {}", googleApiAvailability.getErrorString(resultCode));

            if (showErrorDialog) {
                if (googleApiAvailability.isUserResolvableError(resultCode)) {
                    // Show update or enable dialog:
                    googleApiAvailability.showErrorDialogFragment(this, resultCode, DIALOG_ID_PLAY_SERVICES_ISSUE, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the system dialog closes this activity without the
                            // delayed process exit used on the other failure paths.
                            Log.error("User cancelled Google Play Services update or enable request");
                            showGooglePlayServicesRequiredToast();
                            finish();
                        }
                    });
                } else {
                    // User cannot fix via the system UI. Show an informational toast and exit:
                    Log.error("Google Play Services is not available on this device");
                    showGooglePlayServicesRequiredToast();
                    // finish closes the activity, and delayedExit then ends the whole process 2
                    // seconds later.
                    finish();
                    delayedExit();
                }
            }

            return false;
        }

        return true;
    }

    /**
     * Dismisses the dialog fragment tagged PushReceivedBroadcastReceiver.TAG, if one is showing.
     * startLogout calls this first.
     */
    private void closeDialogFragments() {
        if (getSupportFragmentManager() != null) {
            DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(PushReceivedBroadcastReceiver.TAG);
            if (dialogFragment != null) {
                dialogFragment.dismiss();
            }
        }
    }

    /**
     * The tick interval equals the total duration, so onTick does no work and onFinish runs
     * System.exit(0) 2000 ms after start, stopping the VM and every component of the process.
     */
    private void delayedExit() {
        new CountDownTimer(2000, 2000) {
            @Override
            public void onFinish() {
                System.exit(0); // Shut down the VM...
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Do nothing, ignore...
            }
        }.start();
    }

    /**
     * Starts the dialog with the currently selected culture. The user's choice comes back through
     * onLanguagePackSelected.
     */
    private void displayLanguagePacksDialog() {
        LanguagePacksDialogFragment.newInstance(dataAccess.getSelectedCulture()).show(fragmentManager, LanguagePacksDialogFragment.class.getName());
    }

    /**
     * Continues the onResume chain once a GPS permission flow ends, either by denial or by
     * accepting the disclosure. It tries the unused app restrictions request first, then the
     * device time check, and reaches finishOnResume only if neither shows anything, the same order
     * onResume uses.
     */
    private void finishGpsTrackingPermissions() {
        if (needUnusedAppRestrictionsDisableRequest()) {
            requestUnusedAppRestrictionsDisable();
        } else if (!checkDeviceTime()) {
            // If checkDeviceTime() returns false, no device time dialog was shown
            finishOnResume();
        }
    }

    /**
     * The logout receiver is no longer needed after LOGGED_OUT arrives. It is unregistered before
     * the login fragment replaces the logout fragment.
     */
    private void finishLogout() {
        Log.debug("finishLogout(): Enter");
        unRegisterLogoutBroadcastReceiver();

        Log.debug("finishLogout(): Showing login fragment");
        showLoginFragment();
    }

    /**
     * Last step of the resume chain. When modules exist, the help overlay is offered once; after
     * it has been shown, or when there are no modules, push broadcast processing is enabled here.
     * When the help overlay path runs, this method leaves push processing as it is.
     */
    private void finishOnResume() {
        // Show help overlay the first time that the main menu is launched
        if (dataAccess.getModuleCount() != 0) {
            if (!dataAccess.getMainMenuHelpShown()) {
                Log.debug("finishOnResume(): Showing help overlay");
                showHelpOverlay();
            } else {
                Log.debug("finishOnResume(): Enabling push broadcast processing");
                PushReceivedBroadcastReceiver.enablePushReceivedBroadcastProcessing(this);
            }
        } else {
            Log.debug("finishOnResume(): Enabling push broadcast processing");
            PushReceivedBroadcastReceiver.enablePushReceivedBroadcastProcessing(this);
        }

        // Any module update action that was stored while the screen was busy is handed to the data
        // layer now that the menu is in place.
        dataAccess.handlePendingModuleUpdateAction(this);

        if (BuildConfigUtils.isSecure()) {
            Log.debug("finishOnResume(): Show password expired");
            // Check if the password expiration window should be shown
            tryShowPasswordExpirationDialogFragment(false);
        }

        // If Android 12 or higher, make sure the location service is started
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !MainApp.getInstance().isLocationServiceStarted()) {
            Log.debug("finishOnResume(): Location service not running - starting it now");
            MainApp.getInstance().startLocationService();
        }
    }

    /**
     * Toggles the stored force ping flag and invalidates the options menu so it is rebuilt with
     * the new state. It then asks the location service for the current tracking state. If there is
     * no service, the -1 falls to the default message. Example: the flag was false and becomes
     * true, and the service returns SHOULD_BE_TRACKING_YES, so the tracking_in_progress text is
     * wrapped in force_ping_enabled.
     */
    private void forcePingRate() {
        boolean forcePingRate = !dataAccess.getForcePingRate();
        dataAccess.saveForcePingRate(forcePingRate);
        invalidateOptionsMenu();

        LocationService locationService = MainApp.getInstance().getLocationService();
        int pingRateChangeEvent = -1;
        if (locationService != null) {
            pingRateChangeEvent = locationService.forcePingRateChange();
        }

        String forcePingRateMessage = "";
        switch (pingRateChangeEvent) {
            case IDataAccess.SHOULD_BE_TRACKING_YES:
                forcePingRateMessage = getString(R.string.tracking_in_progress);
                break;
            case IDataAccess.SHOULD_BE_TRACKING_TK_NO:
                forcePingRateMessage = getString(R.string.clock_in_to_track);
                break;
            case IDataAccess.SHOULD_BE_TRACKING_SCHED_NO:
                forcePingRateMessage = getString(R.string.no_scheduled_to_track);
                break;
            case IDataAccess.SHOULD_BE_TRACKING_DISABLED:
                forcePingRateMessage = getString(R.string.tracking_disabled);
                break;
            default:
                forcePingRateMessage = getString(R.string.something_went_wrong);
                break;
        }

        if (forcePingRate) {
            forcePingRateMessage = getString(R.string.force_ping_enabled, forcePingRateMessage);
        } else {
            forcePingRateMessage = getString(R.string.intelligent_tracking_resumed, forcePingRateMessage);
        }

        Utilities.showMessage(this, forcePingRateMessage);
        Log.debug("forcePingRate(): {}", forcePingRateMessage);
    }

    /**
     * Only ENCRYPTION_STATUS_ACTIVE counts as encrypted. INACTIVE, UNSUPPORTED and any other
     * status code fall through to false. The raw status is logged before the mapping.
     */
    private boolean isEncrypted(Context context) {
        boolean isEncrypted;

        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        int encryptionStatus = dpm.getStorageEncryptionStatus();
        Log.debug("Encryption status: {}", encryptionStatus);
        switch (encryptionStatus) {
            case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE:
                isEncrypted = true;
                break;

            case DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE:
            case DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED:
            default: {
                isEncrypted = false;
            }
            break;
        }

        return isEncrypted;
    }

    /**
     * Records the analytics event, then opens the URL from the web_portal_url string resource in a
     * browser.
     */
    private void launchWebPortalAccess() {
        Analytics.INSTANCE.webPortal();
        String url = getString(R.string.web_portal_url);
        ExtAppsManager.launchBrowser(this, url);
    }

    /**
     * Below Android Q this always returns false. On Q and later it returns true only when GPS
     * tracking is enabled, all foreground location permissions are granted, and the permission
     * history neither disables the GPS tracking requests nor records them as granted. Each failing
     * check is logged so that the reason can be traced.
     */
    private boolean needGpsPermissionsRequest() {
        boolean needGpsPermissionsRequest = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (dataAccess.getGpsTrackingEnabled()) {
                if (permissionManager.allLocationPermissionsGranted(this)) {
                    Set<String> permissionHistory = dataAccess.getPermissionHistory();
                    if (!permissionManager.getGpsTrackingPermissionsDisabled(permissionHistory)) {
                        if (!permissionManager.getGpsTrackingPermissionsGranted(permissionHistory)) {
                            needGpsPermissionsRequest = true;
                            Log.debug("needGpsPermissionRequest(): Yes");
                        } else {
                            Log.debug("needGpsPermissionRequest(): GPS tracking permissions already granted");
                        }
                    } else {
                        Log.debug("needGpsPermissionRequest(): GPS tracking permission requests disabled");
                    }
                } else {
                    Log.debug("needGpsPermissionRequest(): Location permissions not granted");
                }
            } else {
                Log.debug("needGpsPermissionRequest(): GPS tracking not enabled");
            }
        }

        return needGpsPermissionsRequest;
    }

    /**
     * Applies only in GPS tracking-only mode, meaning tracking is enabled and zero modules are
     * installed. The permission manager must report the restrictions as active, and the permission
     * history must not have disabled the request.
     */
    private boolean needUnusedAppRestrictionsDisableRequest() {
        boolean needUnusedAppRestrictionsDisableRequest = false;

        if (dataAccess.getGpsTrackingEnabled()) {
            if (dataAccess.getModuleCount() == 0) { // GPS tracking-only mode
                if (permissionManager.getUnusedAppResctrictionsStatus()) {
                    Set<String> permissionHistory = dataAccess.getPermissionHistory();
                    if (!permissionManager.getUnusedAppRestrictionsRequestDisabled(permissionHistory)) {
                        needUnusedAppRestrictionsDisableRequest = true;
                        Log.debug("needUnusedAppRestrictionsDisableRequest(): Yes");
                    } else {
                        Log.debug("needUnusedAppRestrictionsDisableRequest(): Unused app restrictions disable request disabled");
                    }
                } else {
                    Log.debug("needUnusedAppRestrictionsDisableRequest(): Unused app restrictions not enabled");
                }
            } else {
                Log.debug("needUnusedAppRestrictionsDisableRequest(): GPS tracking only mode not enabled");
            }
        } else {
            Log.debug("needUnusedAppRestrictionsDisableRequest(): GPS tracking not enabled");
        }

        return needUnusedAppRestrictionsDisableRequest;
    }

    /**
     * DeepLinkManager parses the intent against the deep_link_scheme resource and calls back into
     * the same screens used for menu clicks. The boolean comes straight from the manager. onCreate
     * schedules the unused app restrictions check only when this returns false.
     */
    private boolean processDeepLink(Intent intent) {
        return new DeepLinkManager().processDeepLink(this, getString(R.string.deep_link_scheme), intent, dataAccess, new DeepLinkManager.Listener() {
            @Override
            public void onFormModuleNotFound(@Nullable String savedFormName) {
                Utilities.showMessage(MainActivity.this, getString(R.string.form_not_found, savedFormName));
            }

            @Override
            public void onModuleNotFound(String moduleName) {
                Utilities.showMessage(MainActivity.this, getString(R.string.module_not_exist, moduleName));
            }

            @Override
            public void onDispatchingLink() {
                showDispatching();
            }

            @Override
            public void onFormStart(Module formModule, @Nullable HashMap<String, String> apiFieldValues) {
                showForm(formModule, apiFieldValues);
            }

            @Override
            public void onHomeLink() {
                // Don't need to do anything...
            }

            @Override
            public void onInvalidLink() {
                Utilities.showMessage(MainActivity.this, getString(R.string.invalid_link));
            }

            @Override
            public void onMessagingLink() {
                showMessaging();
            }

            @Override
            public void onMyTransfersLink() {
                showMyTransfers();
            }

            @Override
            public void onTimekeepingLink() {
                showTimekeeping();
            }
        });
    }

    /**
     * Sends a request only when okToRefreshSettings agrees; a forced refresh passes forceRefresh
     * through. While the request runs, deep links are delayed, push processing is off, a progress
     * dialog is shown and downloadInProgress is set so that onResume can show the dialog again. A
     * true return tells onCreate to skip deep link handling, because success ends in
     * restartMainActivity and the restarted onCreate handles the same intent.
     */
    private boolean refresh(boolean forceRefresh, boolean forModuleUpdateAction) {
        boolean refreshing = false;

        if (dataAccess.okToRefreshSettings(forceRefresh)) {
            refreshing = true;

            DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.DELAY);
            pushReceivedBroadcastReceiver.disablePushReceivedBroadcastProcessing();

            // Refresh menu settings in background...
            setProgressBarIndeterminateVisibility(true);
            pd = ProgressDialog.show(this, null, null);
            downloadInProgress = true;

            // Null credentials are passed with the current passcode and root check results, each
            // of which is true when SecurityManager returns 1.
            TransportManager.getInstance().getCabApiClient()
                    .loginAndSetup(
                            null,
                            null,
                            null,
                            null,
                            SecurityManager.checkPasscodeEnabled(this) == 1,
                            SecurityManager.checkDeviceRooted(this) == 1,
                            true,
                            "Login",
                            getRequestListener(forModuleUpdateAction));
        }

        return refreshing;
    }

    /**
     * These receivers use LocalBroadcastManager, so only broadcasts sent inside this process reach
     * them. Each register call is paired with an unRegister call further down.
     */
    private void registerLoginErrorBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter("com.sollaren.customappbuilder.broadcast.LOGIN_ERROR");
        LocalBroadcastManager.getInstance(this).registerReceiver(loginErrorBroadcastReceiver, intentFilter);
    }

    private void registerLogoutBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter("com.sollaren.customappbuilder.broadcast.LOGGED_OUT");
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutBroadcastReceiver, intentFilter);
    }

    private void registerModuleUpdateBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter("com.sollaren.customappbuilder.broadcast.UPDATE_MODULE");
        LocalBroadcastManager.getInstance(this).registerReceiver(moduleUpdateBroadcastReceiver, intentFilter);
    }

    private void registerPasswordExpirationBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter("com.sollaren.customappbuilder.broadcast.PASSWORD_EXPIRATION_NOTIFY");
        LocalBroadcastManager.getInstance(this).registerReceiver(passwordExpirationBroadcastReceiver, intentFilter);
    }

    /**
     * Uses commitNow so that the fragment is gone before restartMainActivity calls finish. A plain
     * commit would only be queued. Returns true only when a login fragment was found and removed.
     */
    private boolean removeLoginFragmentNow() {
        boolean removed = false;

        Log.debug("removeLoginFragmentNow(): Looking for login fragment to remove");
        Fragment fragment = fragmentManager.findFragmentByTag(LoginFragment.class.getName());
        if (fragment != null) {
            Log.debug("removeLoginFragmentNow(): Removing login fragment");
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commitNow();
            removed = true;
        } else {
            Log.debug("removeLoginFragmentNow(): No login fragment to remove");
        }

        return removed;
    }

    /**
     * Second step of the GPS permission flow, reached after ACTIVITY_RECOGNITION is granted. A
     * denial marks the GPS tracking permissions as disabled in the history, clears the in-progress
     * flag and continues the chain. A grant marks them as granted and clears the flag, but does
     * not call finishGpsTrackingPermissions.
     */
    private void requestBackgroundTrackingPermission(boolean showRationale) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissionManager.requestPermissions(new String[]{
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION },
                    dataAccess.getPermissionHistory(),
                    new PermissionManager.Listener() {
                        @Override
                        public void onDenied(String permission, String detail) {
                            Set<String> permissionHistory = dataAccess.getPermissionHistory();
                            dataAccess.savePermissionHistory(permissionManager.setGpsTrackingPermissionsDisabled(permissionHistory));
                            gpsPermissionsRequestInProgress = false;
                            finishGpsTrackingPermissions();
                        }

                        @Override
                        public void onGranted(String permission, boolean afterRationale) {
                            Set<String> permissionHistory = dataAccess.getPermissionHistory();
                            dataAccess.savePermissionHistory(permissionManager.setGpsTrackingPermissionsGranted(permissionHistory));
                            gpsPermissionsRequestInProgress = false;
                            LocationService locationService = MainApp.getInstance().getLocationService();
                            // Tracking is stopped and started again so that it runs with the newly
                            // granted background location permission.
                            if (locationService != null) {
                                // Stop and re-start tracking now that permissions have been granted
                                locationService.stopTracking();
                                locationService.startTracking();
                            }
                        }

                        @Override
                        public void savePermissionHistory(Set<String> history) {
                            dataAccess.savePermissionHistory(history);
                        }
                    },
                    R.string.gps_tracking_module_permission_info,
                    showRationale,
                    false);
        }
    }

    /**
     * Sets the in-progress flag before asking, so onResume does not start another request
     * meanwhile. The background request receives !afterRationale, so a rationale already shown for
     * the first permission is not shown again. Below Q there is nothing to request and the chain
     * continues at once.
     */
    private void requestGpsPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            gpsPermissionsRequestInProgress = true;
            permissionManager.requestPermissions(new String[]{
                            Manifest.permission.ACTIVITY_RECOGNITION },
                    dataAccess.getPermissionHistory(),
                    new PermissionManager.Listener() {
                        @Override
                        public void onDenied(String permission, String detail) {
                            Set<String> permissionHistory = dataAccess.getPermissionHistory();
                            dataAccess.savePermissionHistory(permissionManager.setGpsTrackingPermissionsDisabled(permissionHistory));
                            gpsPermissionsRequestInProgress = false;
                            finishGpsTrackingPermissions();
                        }

                        @Override
                        public void onGranted(String permission, boolean afterRationale) {
                            requestBackgroundTrackingPermission(!afterRationale);
                        }

                        @Override
                        public void savePermissionHistory(Set<String> history) {
                            dataAccess.savePermissionHistory(history);
                        }
                    },
                    R.string.gps_tracking_module_permission_info,
                    false,
                    false);
        } else {
            // No permissions to request - not Android Q or higher
            finishGpsTrackingPermissions();
        }
    }

    /**
     * The flag stays true until onActivityResult gets request code 504. The listener only saves
     * the permission history; the denied and granted callbacks do nothing here.
     */
    private void requestUnusedAppRestrictionsDisable() {
        unusedAppRestrictionsDisableRequestInProgress = true;
        permissionManager.showUnusedAppRestrictionsInfoDialog(dataAccess.getPermissionHistory(),
                new PermissionManager.Listener() {
                    @Override
                    public void onDenied(@NonNull String permission, @NonNull String detail) {

                    }

                    @Override
                    public void onGranted(@NonNull String permission, boolean afterRationale) {

                    }

                    @Override
                    public void savePermissionHistory(Set<String> permissionHistory) {
                        dataAccess.savePermissionHistory(permissionHistory);
                    }
                });
    }

    /**
     * Reuses the current intent, so any deep link it carries is handled again by the new instance.
     * Deep links are allowed again. The login fragment is removed synchronously, with a forced GC
     * when one was removed, before finish. A fresh timestamp then marks this as a new restart for
     * onCreate.
     */
    private void restartMainActivity() {
        Log.debug("restartMainActivity(): intent={}", getIntent());

        DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.ALLOW);

        Intent intent = getIntent();

        // Remove the login fragment before restarting MainActivity
        if (removeLoginFragmentNow()) {
            Utilities.forceGc();
        }

        finish();

        intent.putExtra(RESTART, true);
        intent.putExtra(RESTART_TIMESTAMP, System.currentTimeMillis());
        startActivity(intent);
    }

    /**
     * Checked only at the Elevated handset security level. The passcode check runs first and the
     * root check second; the first one returning 1 shows its message and makes onResume start a
     * logout.
     */
    private boolean securityViolation() {
        boolean violation = false;

        if (dataAccess.getHandsetSecurityLevel() == HandsetSecurityLevelType.Elevated) {
            if (SecurityManager.checkPasscodeEnabled(this) == 1) {
                violation = true;
                Utilities.showMessage(this, getString(R.string.passcode_disabled));
            } else if (SecurityManager.checkDeviceRooted(this) == 1) {
                violation = true;
                Utilities.showMessage(this, getString(R.string.device_rooted));
            }
        }

        return violation;
    }

    /**
     * Input dialog with id DIALOG_ID_DISABLE_SENTRIFY. The entered text is checked in dialogOk.
     */
    private void showDisableSentrify() {
        InputDialogFragment.newInstance(DIALOG_ID_DISABLE_SENTRIFY, R.string.enter_password).show(fragmentManager, InputDialogFragment.class.getName());
    }

    private void showDispatching() {
        Intent intent = new Intent(this, OrderActivity.class);
        startActivity(intent);
    }

    /**
     * A non-empty field map is encrypted into a single string extra using EncryptDecryptUtils and
     * the shared Gson instance. A null or empty map adds no extra. If encryption returns an empty
     * string, the error is logged and the form still opens without the values.
     */
    private void showForm(Module module, HashMap<String, String> apiFieldValues) {
        Intent intent = new Intent(this, FormActivity.class);
        intent.putExtra("module", module);
        if (apiFieldValues != null && apiFieldValues.size() > 0) {
            String apiFieldValuesJson = EncryptDecryptUtils.encryptHashMap(apiFieldValues, EncryptDecryptFactory.create(), BaseModel.getGson());
            if (!TextUtils.isEmpty(apiFieldValuesJson)) {
                intent.putExtra("api_field_values", apiFieldValuesJson);
            } else {
                Log.error("showForm(): Encrypted API field values is empty");
            }
        }
        startActivity(intent);
    }

    /**
     * Looks up the full module by its company module id and passes it to the form options screen.
     */
    private void showFormOptions(long companyModuleId) {
        Module module = dataAccess.getModule(companyModuleId);
        Intent intent = new Intent(this, FormOptionsActivity.class);
        intent.putExtra("module", module);
        startActivity(intent);
    }

    private void showGooglePlayServicesRequiredToast() {
        Toast.makeText(this, getString(R.string.google_play_services_required, getString(R.string.app_name)), Toast.LENGTH_LONG).show();
    }

    /**
     * Finds the menu fragment by the same layout tag that showMenuFragment used. The help flag is
     * saved only when the fragment reports that its dialog was shown, so a missing fragment or an
     * undisplayed dialog leaves it to be tried on a later resume.
     */
    private void showHelpOverlay() {
        if (dataAccess.getLayout().equals("Grid")) {
            Fragment menuGridFragment = fragmentManager.findFragmentByTag(MenuGridFragment.class.getName());
            if (menuGridFragment != null) {
                boolean infoDialogShown = ((MenuGridFragment) menuGridFragment).showInfoDialog();
                if (infoDialogShown) {
                    dataAccess.setMainMenuHelpShown();
                }
            }
        } else {
            Fragment menuListFragment = fragmentManager.findFragmentByTag(MenuListFragment.class.getName());
            if (menuListFragment != null) {
                boolean infoDialogShown = ((MenuListFragment) menuListFragment).showInfoDialog();
                if (infoDialogShown) {
                    dataAccess.setMainMenuHelpShown();
                }
            }
        }
    }

    /**
     * Shows a message instead of opening the screen when there is no stored location history.
     */
    private void showLocationHistory() {
        if (dataAccess.hasLocationHistory()) {
            Intent intent = new Intent(this, LocationHistoryActivity.class);
            startActivity(intent);
        } else {
            Utilities.showMessage(this, getString(R.string.no_location_history));
        }
    }

    private void showMessaging() {
        Intent intent = new Intent(this, MessagingActivity.class);
        startActivity(intent);
    }

    private void showMyTransfers() {
        Intent intent = new Intent(this, TransferActivity.class);
        startActivity(intent);
    }

    private void showSubmissionHistory() {
        Analytics.INSTANCE.SubmissionHistoryListView();
        Intent intent = new Intent(this, SubmissionHistoryActivity.class);
        startActivity(intent);
    }

    /**
     * Crew timekeeping enabled selects CrewTimekeepingActivity, otherwise TimekeepingActivity.
     * Both receive the TimeKeeping module.
     */
    private void showTimekeeping() {
        Module module = dataAccess.getModule(ModuleType.TimeKeeping);
        Intent intent = new Intent(this, dataAccess.getCrewTimekeepingEnabled() ? CrewTimekeepingActivity.class : TimekeepingActivity.class);
        intent.putExtra("module", module);
        startActivity(intent);
    }

    /**
     * Order matters here. The push dialog is dismissed first. The receivers are then swapped so
     * that LOGIN_ERROR no longer fires and LOGGED_OUT is heard, and the logout fragment is shown.
     * The isLoggingOut guard starts the data layer logout only once. LogoutJob.startJob runs on
     * every call, including the restart that onResume triggers when the flag is still set.
     */
    private void startLogout() {
        Log.debug("startLogout(): Enter");

        closeDialogFragments();

        unRegisterLoginErrorBroadcastReceiver();
        registerLogoutBroadcastReceiver();

        displayLogoutFragment();

        if (!dataAccess.isLoggingOut()) {
            DataAccess.getInstance().setLoggingOut(true);
            dataAccess.startLogout();
        }

        LogoutJob.startJob();
    }

    /**
     * Uses the same progress setup as refresh. The listener is created with forModuleUpdateAction
     * set to true, so finishModuleUpdateAction runs whether the download succeeds or fails.
     */
    private void updateModule(final ModuleUpdateAction moduleUpdateAction) {
        DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.DELAY);
        pushReceivedBroadcastReceiver.disablePushReceivedBroadcastProcessing();

        setProgressBarIndeterminateVisibility(true);
        pd = ProgressDialog.show(this, null, null);
        downloadInProgress = true;
        TransportManager.getInstance().getCabApiClient().getModuleAndData(
                moduleUpdateAction.getCompanyModuleId(),
                moduleUpdateAction.getType(),
                "Module",
                getRequestListener(true));
    }

    @Override
    public void dialogCancel(int dialogId) {
        // nop - ignored
    }

    @Override
    public void dialogDismissed(int dialogId, long tag1, long tag2) {
        // Only dialog id 600 resumes the chain at finishOnResume; every other dismissal is
        // ignored.
        if (dialogId == 600) {
            finishOnResume();
        }
        // else ignore
    }

    @Override
    public void dialogNegative(int dialogId, Object additionalValue) {
        // Negative answers on permission dialogs are handled by PermissionManager.
        permissionManager.dialogNegative(dialogId, additionalValue);
    }

    @Override
    public void dialogOk(int dialogId, String value) {
        // The entered text (for the lockdown, its SHA-1 hex) must match the constant exactly,
        // since equals is case sensitive. Any other input is ignored without a message.
        if (dialogId == DIALOG_ID_URL_SWITCHER) {
            if (value.equals(URL_SWITCHER)) {
                new DialogURL().show(fragmentManager, DIALOG_URL_TAG);
            }
        } else if (dialogId == DIALOG_ID_DISABLE_SENTRIFY) {
            if (DISABLE_SENTRIFY.equals(Utilities.getSha1Hex(value))) {
                // Removes the lockdown registration for this package, then confirms with a
                // message. A hash that does not match leaves it registered and shows nothing.
                SonimSentrifyManager.unregister("com.att.workforcemanager.sec");
                Utilities.showMessage(this, getResources().getString(R.string.sentrify_disabled));
            }
        }
        // else ignore
    }

    @Override
    public void dialogPositive(int dialogId, Object additionalValue) {
        // Accepting the disclosure records it as shown and clears the flag that onResume set
        // before showing it. The GPS chain then continues. Every other dialog id goes to
        // PermissionManager.
        if (dialogId == 502) { // Background tracking disclosure dialog
            dataAccess.setBackgroundTrackingDisclosureShown();
            gpsPermissionsRequestInProgress = false;
            finishGpsTrackingPermissions();
        } else {
            permissionManager.dialogPositive(dialogId, additionalValue);
        }
    }

    @Override
    public void displayAbout() {
        new AboutDialogFragment().show(fragmentManager, "aboutFragment.EULA_DIALOG_FRAGMENT_TAG");
    }

    /**
     * Adds the logout fragment only when none is tagged, so repeated startLogout calls do not
     * stack new fragments or restart its transaction.
     */
    public void displayLogoutFragment() {
        Fragment logoutFragment = fragmentManager.findFragmentByTag(LogoutFragment.class.getName());
        if (logoutFragment == null) {
            logoutFragment = LogoutFragment.newInstance();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.activity_main_container, logoutFragment, LogoutFragment.class.getName());
            fragmentTransaction.commit();
        }
    }

    /**
     * commit throws IllegalStateException once the activity state has been saved. The fallback
     * builds a new transaction with the same fragment and uses commitAllowingStateLoss, so the
     * landing screen still replaces the container.
     */
    public void displayNoModuleLandingFragment() {
        NoModuleLandingFragment noModulesMenuFragment = new NoModuleLandingFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.activity_main_container, noModulesMenuFragment, NoModuleLandingFragment.class.getName());
        try {
            fragmentTransaction.commit();
        } catch (IllegalStateException e) {
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.activity_main_container, noModulesMenuFragment, NoModuleLandingFragment.class.getName());
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Added to the back stack so that the cancel and complete callbacks can pop back to the
     * previous fragment.
     */
    public void displayResetPasswordFragment() {
        ResetPasswordFragment resetPasswordFragment = ResetPasswordFragment.newInstance();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.activity_main_container, resetPasswordFragment, ResetPasswordFragment.class.getName());
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void logout() {
        startLogout();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 504 is the return from the unused app restrictions settings screen. The flag is cleared
        // and the status is read again, so the next onResume check sees the user's choice.
        if (requestCode == 504) { // Unused app restrictions disable request
            unusedAppRestrictionsDisableRequestInProgress = false;
            permissionManager.refreshUnusedAppRestrictionsStatus();
        } else if (requestCode == DIALOG_ID_PLAY_SERVICES_ISSUE) { // 9000
            // Play Services is checked again without a dialog. Whether the update succeeded or
            // failed, the activity finishes and the process exits after 2 seconds.
            if (checkPlayServices(false)) {
                Log.debug("Google Play Services updated successfully");
                Toast.makeText(this, getString(R.string.google_play_services_updated, getString(R.string.app_name)), Toast.LENGTH_LONG).show();
            }
            else {
                Log.error("Google Play Services update or enable failed");
                showGooglePlayServicesRequiredToast();
            }

            finish();
            delayedExit();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * With neither password fragment showing, the task moves to the background instead of
     * finishing this activity. Otherwise the top back stack entry is popped.
     */
    @Override
    public void onBackPressed() {
        Fragment resetPasswordFragment = fragmentManager.findFragmentByTag(ResetPasswordFragment.class.getName());
        Fragment changePasswordFragment = fragmentManager.findFragmentByTag(ChangePasswordFragment.class.getName());

        if (resetPasswordFragment == null && changePasswordFragment == null) {
            moveTaskToBack(true);
        } else {
            fragmentManager.popBackStack();
        }
    }

    @Override
    public void onChangePasswordCancelled() {
        safePopBackstack();
    }

    @Override
    public void onChangePasswordComplete(String username) {
        // After the change password fragment is popped, the login fragment, if it still exists,
        // logs in again with the username.
        safePopBackstack();
        LoginFragment loginFragment = (LoginFragment)fragmentManager.findFragmentByTag(LoginFragment.class.getName());
        if (loginFragment != null) {
            loginFragment.login(false, username);
        }
    }

    @Override
    public void onChangePasswordRequest() {
        showChangePasswordFragment(null);
    }

    @Override
    public void onClosePasswordExpired() {
        safePopBackstack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The progress window feature has to be requested before super.onCreate and
        // setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        Log.debug("onCreate(): intent={}", getIntent());
        // When startup is incomplete, the splash screen is opened and this instance finishes
        // immediately, leaving the other fields unset.
        if (!MainApp.getInstance().isAppStartupComplete()) {
            Log.error("onCreate(): App startup not complete yet - showing splash screen");

            startActivity(new Intent(this, SplashActivity.class));
            this.finish();
            return;
        }

        permissionManager = new PermissionManager(this, null);
        permissionManager.requestUnusedAppRestrictionsStatus(this);
        // A restored in-progress flag also forces the restrictions status to true, so that
        // needUnusedAppRestrictionsDisableRequest and onResume keep treating the request as
        // pending.
        if (savedInstanceState != null) {
            unusedAppRestrictionsDisableRequestInProgress = savedInstanceState.getBoolean(
                    UNUSED_APP_RESTRICTIONS_DISABLE_REQUEST_IN_PROGRESS);
            if (unusedAppRestrictionsDisableRequestInProgress) {
                permissionManager.setUnusedAppResctrictionsStatus(true);
            }
        }

        dataAccess = DataAccess.getInstance();
        res = getResources();

        setSupportProgressBarIndeterminateVisibility(false);
        setContentView(R.layout.activity_main);

        // Push processing stays off until finishOnResume enables it.
        pushReceivedBroadcastReceiver.disablePushReceivedBroadcastProcessing();

        if (dataAccess.isUserDatabaseOpen()) {
            Utilities.setTheme(this);
        }

        if (dataAccess.isUserDatabaseOpen()) {
            Utilities.setTitleBitmap(this, dataAccess.getCompanyName(), dataAccess.getCompanyLogo());
        }

        Intent intent = getIntent();
        boolean isRestart = intent.getBooleanExtra(RESTART, false);
        restartTimestamp = intent.getLongExtra(RESTART_TIMESTAMP, 0);
        Log.debug("onCreate(): restart={}, restartTimestamp={}", isRestart, restartTimestamp);

        // Example: restartMainActivity sets the extra to 1000. The first onCreate has no bundle,
        // so this is a restart. After a rotation the bundle holds 1000 and the intent still holds
        // 1000, so isRestart becomes false and the menu and deep link are not handled a second
        // time.
        if (isRestart) {
            if (savedInstanceState != null && savedInstanceState.containsKey(RESTART_TIMESTAMP)) {
                long savedRestartTimestamp = savedInstanceState.getLong(RESTART_TIMESTAMP, -1);
                Log.debug("onCreate(): savedRestartTimestamp={}", savedRestartTimestamp);

                if (restartTimestamp == savedRestartTimestamp) {
                    Log.debug("onCreate(): Timestamps are equal, restart already performed");
                    isRestart = false;
                } else {
                    Log.debug("onCreate(): Timestamps are not equal, this is a restart");
                }
            } else {
                Log.debug("onCreate(): savedRestartTimestamp does not exist, this is a restart");
            }
        }

        if (isRestart) {
            Log.debug("onCreate(): Showing menu fragment due to restart");
            showMenuFragment(true);
            if (!processDeepLink(intent)) {
                scheduleUnusedAppRestrictionsDisableRequest();
            }
        } else {
            // A null bundle means a fresh start; a non-null bundle means recreation, where the
            // fragment manager restores the fragments and only the download state is rebuilt here.
            if (savedInstanceState == null) {
                if (dataAccess.isLoggedIn() && dataAccess.isUserDatabaseOpen()) {
                    showMenuFragment(false);

                    // Send any analytics custom user attributes
                    MainApp.initAnalyticsWithCustomKeys();

                    // Deep links are handled here only when no refresh was started. A started
                    // refresh ends in a restart that handles them.
                    if (!refresh(false, false)) {
                        if (!processDeepLink(intent)) {
                            scheduleUnusedAppRestrictionsDisableRequest();
                        }
                    }
                } else {
                    Log.debug("onCreate(): Showing login fragment");

                    showLoginFragment();
                    checkDeviceRooted();
                    isEncrypted(this);
                }
            } else {
                Log.debug("onCreate(): Not showing login or menu fragments");

                downloadInProgress = savedInstanceState.getBoolean(BaseActionBarActivity.DOWNLOAD_IN_PROGRESS, false);
                downloadMessage = savedInstanceState.getString(BaseActionBarActivity.DOWNLOAD_MESSAGE);
                if (downloadInProgress) {
                    pd = ProgressDialog.show(this, null, downloadMessage);
                }
            }
        }
    }

    @Override
    public void onEulaAccepted(int currentEulaVersion) {
        LoginFragment loginFragment = (LoginFragment)fragmentManager.findFragmentByTag(LoginFragment.class.getName());
        if (loginFragment != null) {
            loginFragment.setEulaAccepted(currentEulaVersion);
        }
    }

    @Override
    public void onEulaRejected() {
        LoginFragment loginFragment = (LoginFragment)fragmentManager.findFragmentByTag(LoginFragment.class.getName());
        if (loginFragment != null) {
            loginFragment.eulaRejected();
        }
    }

    @Override
    public void onLanguagePackSelected(final LanguageItem language) {
        // The transport wake lock is held for the whole download and released in both the error
        // and the success callbacks.
        downloadMessage = res.getString(R.string.downloading_language_packs);
        downloadInProgress = true;
        pd = ProgressDialog.show(this, null, downloadMessage);
        WakeLocks.acquireTransportThreadWakeLock(getApplicationContext());
        TransportManager.getInstance().getCabApiClient().getLanguagePacks(
                language.getCulture(),
                dataAccess.getModules(false),
                "AllLangPackDownload",
                new RequestListener() {
                    @Override
                    public void onRequestError(TransportError error) {
                        if (pd != null) {
                            pd.dismiss();
                            pd = null;
                        }

                        downloadInProgress = false;
                        Utilities.showMessage(MainActivity.this, error.toString());

                        // Unauthorized, forbidden or gone errors are stored as a login error,
                        // which the next onResume turns into a logout.
                        if (error.isUnauthroizedOrForbiddenOrGone()) {
                            dataAccess.saveLoginError(error);
                        }

                        WakeLocks.releaseTransportThreadWakeLock(getApplicationContext());
                    }

                    public void onRequestProgress(final String message) {
                        Runnable runnable = new Runnable() {
                            public void run() {
                                if (pd != null) {
                                    pd.setMessage(message);
                                }
                            }
                        };

                        downloadMessage = message;
                        runOnUiThread(runnable);
                    }

                    @Override
                    public void onRequestSuccess(Object result) {
                        if (pd != null) {
                            pd.dismiss();
                            pd = null;
                        }

                        downloadInProgress = false;
                        // The new culture is saved and applied before the restart, so the
                        // restarted activity loads resources in that language.
                        dataAccess.saveSelectedCulture(language.getCulture());
                        LocaleManager.setLocale(MainActivity.this, language.getCulture());

                        if (AppVisibilityMonitor.getInstance().isAppVisible()) {
                            restartMainActivity();
                        } else {
                            Log.debug("App not visible - pending main activity restart");
                            needMainActivityRestart = true;
                        }

                        Utilities.showMessage(MainActivity.this, getResources().getString(R.string.language_packs_downloaded));

                        WakeLocks.releaseTransportThreadWakeLock(getApplicationContext());
                    }
                },
                false);
    }

    @Override
    public void onLoginComplete() {
        // The data layer finishes the login first. The activity then restarts at once, or waits
        // for onResume if the app is hidden.
        DataAccess.getInstance().finishLogin(this);

        if (AppVisibilityMonitor.getInstance().isAppVisible()) {
            restartMainActivity();
        } else {
            Log.debug("App not visible - pending main activity restart");
            needMainActivityRestart = true;
        }
    }

    @Override
    public void onModuleClicked(ModuleMenuItem moduleMenuItem) {
        // Only these five module types open a screen; any other type does nothing.
        switch (moduleMenuItem.getType()) {
            case Form:
                showFormOptions(moduleMenuItem.getCompanyModuleId());
                break;

            case TimeKeeping:
                showTimekeeping();
                break;

            case Messaging:
                showMessaging();
                break;

            case FormRouting:
                showMyTransfers();
                break;

            case Dispatching:
                showDispatching();
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.debug("onNewIntent(): intent={}", intent);
        // setIntent makes later getIntent calls see the new intent, including those in
        // restartMainActivity and the deep link clearing in onPause.
        setIntent(intent);

        // If MainActivity is not the visible activity, finish the visible one
        if (!AppVisibilityMonitor.getInstance().isActivityVisible(MainActivity.class)) {
            Activity activity = AppVisibilityMonitor.getInstance().getVisibleActivity();
            if (activity != null) {
                Log.debug("onNewIntent(): Finishing activity={}", activity);
                activity.finish();
            }
        }

        processDeepLink(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {

            case R.id.main_menu_about:
                displayAbout();
                return true;

            case R.id.main_menu_change_password:
                // Passes the session id as the argument that onChangePasswordRequest leaves null.
                showChangePasswordFragment(String.valueOf(dataAccess.getSessionId()));
                return true;

            case R.id.main_menu_disable_sentrify:
                showDisableSentrify();
                return true;

            case R.id.main_menu_force_ping_rate:
                forcePingRate();
                return true;

            case R.id.main_menu_location_history:
                showLocationHistory();
                return true;

            case R.id.main_menu_logout:
                Log.warn("User is manually logging out");
                startLogout();
                return true;

            case R.id.main_menu_refresh:
                refresh(true, false);
                return true;

            case R.id.main_menu_select_language:
                displayLanguagePacksDialog();
                return true;

            case R.id.main_menu_submission_history:
                showSubmissionHistory();
                return true;

            case R.id.main_menu_use_simulated_card_reader:
                // Toggles the stored simulated card reader setting and invalidates the menu so it
                // is rebuilt with the new state.
                dataAccess.toggleUseSimulatedCardReader();
                invalidateOptionsMenu();
                return true;

            case R.id.main_menu_web_portal:
                launchWebPortalAccess();
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.debug("onPause(): intent={}", getIntent());

        // Only the dialog is dismissed; downloadInProgress is kept so that onResume shows the
        // dialog again while the request is still running.
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }

        // Each receiver that onResume or startLogout registers is removed here, so no broadcast
        // reaches a paused activity.
        unRegisterLoginErrorBroadcastReceiver();
        unRegisterModuleUpdateBroadcastReceiver();

        if (BuildConfigUtils.isSecure()) {
            unRegisterPasswordExpirationBroadcastReceiver();
        }

        unRegisterLogoutBroadcastReceiver();

        // A deep link that arrived while logged out is removed from the intent instead of being
        // kept for a later restart.
        if (!dataAccess.isLoggedIn()) {
            Log.debug("onPause(): Not logged in, clearing deep link from intent");
            DeepLinkManager.clearDeepLink(getIntent());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Always let active fragments get permission result callback
        Log.debug("onRequestPermissionsResult(): Calling fragment onRequestPermissionResult(), if any");
        // Fragments get the result first through super, then PermissionManager, which fires the
        // listeners set up in the request methods.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.debug("onRequestPermissionsResult(): Calling permissionManager.onRequestPermissionResult()");
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.debug("onRequestPermissionsResult(): permissionHistory={}", dataAccess.getPermissionHistory());
    }

    @Override
    public void onResetPasswordCancelled() {
        safePopBackstack();
    }

    @Override
    public void onResetPasswordComplete() {
        safePopBackstack();
    }

    @Override
    public void onResetPasswordRequest() {
        displayResetPasswordFragment();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.debug("onResume(): intent={}", getIntent());

        // The first matching branch wins, so the order of these checks matters. Example: logged
        // in, with no login error, no pending restart, no violation and no download, and GPS
        // permissions are needed. The GPS request starts and nothing else runs until its flag is
        // cleared.
        if (checkPlayServices(true)) {
            registerLoginErrorBroadcastReceiver();
            registerModuleUpdateBroadcastReceiver();

            if (BuildConfigUtils.isSecure()) {
                registerPasswordExpirationBroadcastReceiver();
            }

            TransportError loginError = dataAccess.getLoginError();
            if (loginError != null) {
                Log.debug("onResume(): Token error present, starting logout");
                Toast.makeText(this, loginError.toString(), Toast.LENGTH_LONG).show();
                startLogout();
            } else if (needMainActivityRestart) {
                Log.debug("onResume(): Restarting main activity");
                needMainActivityRestart = false;
                restartMainActivity();
            } else if (!dataAccess.isLoggedIn()) {
                Log.debug("onResume(): Showing login fragment");
                showLoginFragment();
            } else if (dataAccess.isLoggingOut()) {
                Log.debug("onResume(): Logging out flag set, re-starting logout");
                startLogout();
            } else if (securityViolation()) {
                Log.debug("onResume(): Security violation detected, starting logout");
                startLogout();
            } else if (downloadInProgress) {
                Log.debug("onResume(): Login/refresh in progress");
                if (pd == null) {
                    pd = ProgressDialog.show(this, null, downloadMessage);
                }
            } else {
                if (!gpsPermissionsRequestInProgress) {
                    if (needGpsPermissionsRequest()) {
                        Log.debug("onResume(): Requesting GPS permissions");
                        requestGpsPermissions();
                    } else if (!dataAccess.getBackgroundTrackingDisclosureShown()
                            && permissionManager.allBackgroundTrackingPermissionsGranted(this)) {
                        // Show the background tracking disclosure dialog
                        Log.debug("onResume(): Showing background tracking disclosure");
                        gpsPermissionsRequestInProgress = true; // Uses the same boolean as for requesting permissions
                        permissionManager.showBackgroundTrackingDisclosureDialog();
                    } else if (needUnusedAppRestrictionsDisableRequest() || unusedAppRestrictionsDisableRequestInProgress) {
                        if (!unusedAppRestrictionsDisableRequestInProgress) {
                            Log.debug("onResume(): Requesting unused app restrictions disable");
                            requestUnusedAppRestrictionsDisable();
                        }
                    } else if (!checkDeviceTime()) {
                        // If checkDeviceTime() returns false, no device time dialog was shown
                        Log.debug("onResume(): Finishing onResume()");
                        // When checkDeviceTime shows a dialog, its callback calls finishOnResume
                        // later instead.
                        finishOnResume();
                    } else {
                        Log.debug("onResume(): Checking device time");
                    }
                } else {
                    Log.debug("onResume(): GPS permissions request in progress already");
                }
            }
        } else {
            Log.debug("onResume(): Google Play Services update required");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // These keys are read back in onCreate when the activity is recreated.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean(BaseActionBarActivity.DOWNLOAD_IN_PROGRESS, downloadInProgress);
        savedInstanceState.putString(BaseActionBarActivity.DOWNLOAD_MESSAGE, downloadMessage);
        savedInstanceState.putLong(RESTART_TIMESTAMP, restartTimestamp);
        savedInstanceState.putBoolean(UNUSED_APP_RESTRICTIONS_DISABLE_REQUEST_IN_PROGRESS, unusedAppRestrictionsDisableRequestInProgress);
    }

    @Override
    public void onShowDebugInfo() {
        DebugDialogFragment.newInstance(LogFileLayout.getHeader(this)).show(fragmentManager, DebugDialogFragment.class.getName());
    }

    @Override
    public void onVersionLongPress() {
        // The URL switcher input appears only when more than one API domain is configured.
        if (dataAccess.hasMultipleCabApiDomains(this)) {
            InputDialogFragment.newInstance(DIALOG_ID_URL_SWITCHER, R.string.enter_password).show(fragmentManager, InputDialogFragment.class.getName());
        }
    }

    public void showChangePasswordFragment(String oldPassword) {
        ChangePasswordFragment changePasswordFragment = ChangePasswordFragment.newInstance(oldPassword);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.activity_main_container, changePasswordFragment, ChangePasswordFragment.class.getName());
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void showLoginFragment() {
        Log.debug("showLoginFragment(): Enter");

        // While the login screen is shown, deep links are delayed and push processing is off.
        // restartMainActivity allows deep links again after login.
        DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.DELAY);
        pushReceivedBroadcastReceiver.disablePushReceivedBroadcastProcessing();

        Fragment fragment = fragmentManager.findFragmentByTag(LoginFragment.class.getName());
        // An existing login fragment is kept as it is, so its entry state is not replaced.
        // Otherwise the same commit fallback as the landing fragment is used.
        if (fragment == null) {
            Log.debug("showLoginFragment(): No prior login fragment exists");
            LoginFragment loginFragment = new LoginFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.activity_main_container, loginFragment, LoginFragment.class.getName());
            try {
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                Log.debug("showLoginFragment(): IllegalStateException - allowing state loss");
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.activity_main_container, loginFragment, LoginFragment.class.getName());
                fragmentTransaction.commitAllowingStateLoss();
            }
        } else {
            Log.debug("showLoginFragment(): Prior login fragment exists: {}", fragment.toString());
        }
    }

    public void showMenuFragment(boolean isRestart) {
        // With at least one module, the fragment is created for the stored layout and tagged with
        // its class name, which showHelpOverlay relies on. Zero modules shows the landing fragment
        // instead.
        if (dataAccess.getModuleCount() > 0) {
            boolean isGridLayout = dataAccess.getLayout().equals("Grid");
            BaseMenuFragment menuFragment;
            if (isGridLayout) {
                menuFragment = new MenuGridFragment();
            } else {
                menuFragment = new MenuListFragment();
            }

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(
                    R.id.activity_main_container,
                    menuFragment,
                    isGridLayout ? MenuGridFragment.class.getName() : MenuListFragment.class.getName());

            fragmentTransaction.commit();
        } else {
            displayNoModuleLandingFragment();
        }
    }

    public void showsPasswordExpiredFragment(String username, String oldPassword) {
        // Added to the back stack; onClosePasswordExpired pops it.
        PasswordExpiredFragment passwordExpiredFragment = PasswordExpiredFragment.newInstance(username, oldPassword);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.activity_main_container, passwordExpiredFragment, PasswordExpiredFragment.class.getName());
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onPasswordExpired(String username, String oldPassword) {
        showsPasswordExpiredFragment(username, oldPassword);
    }

    public void tryShowPasswordExpirationDialogFragment(boolean visibleCheckRequired) {
        // The broadcast path requires both the app and this activity to be visible. The
        // finishOnResume path passes false because it already runs from onResume.
        if (visibleCheckRequired) {
            AppVisibilityMonitor appVisibilityMonitor = AppVisibilityMonitor.getInstance();
            if (!appVisibilityMonitor.isAppVisible() || !appVisibilityMonitor.isActivityVisible(MainActivity.class)) {
                Log.debug("tryShowPasswordExpirationDialogFragment(): Not visible - wont show notification");
                return;
            }
        }

        IDataAccess dataAccess = DataAccess.getInstance();
        int days = dataAccess.getPasswordExpirationDays();
        // After the dialog is shown, the day count it displayed is recorded in the data layer.
        if (dataAccess.shouldShowPasswordExpirationNotification()) {
            Log.debug("tryShowPasswordExpirationDialogFragment(): Show notification, days={}", days);
            PasswordExpirationDialogFragment.newInstance(days).show(fragmentManager, PasswordExpirationDialogFragment.class.getName());
            dataAccess.setPasswordExpirationDaysShown(days);
        } else {
            Log.debug("tryShowPasswordExpirationDialogFragment(): Wont show notification, days={}", days);
        }
    }

    private boolean checkDeviceTime() {
        // Returns true when a device time dialog was shown. Its callback resumes the chain at
        // finishOnResume; false means nothing was shown and the caller continues.
        return DeviceTimeManager.INSTANCE.checkDeviceTime(this, null, result -> finishOnResume());
    }

    /**
     * Shared by refresh and updateModule. On error, progress is cleared, and errors other than
     * ignorable forbidden ones are shown; unauthorized, forbidden or gone errors are saved as a
     * login error. A module update is then finished, and after an ignorable error the next pending
     * action is started. On success the activity restarts now or when it resumes.
     */
    private RequestListener getRequestListener(boolean forModuleUpdateAction) {
        return new RequestListener() {
            @Override
            public void onRequestError(TransportError error) {
                downloadInProgress = false;

                if (pd != null) {
                    pd.dismiss();
                    pd = null;
                }

                setProgressBarIndeterminateVisibility(false);

                if (!error.isIgnorableForbiddenError()) {
                    Utilities.showMessage(MainActivity.this, error.toString());
                    if (error.isUnauthroizedOrForbiddenOrGone()) {
                        dataAccess.saveLoginError(error);
                    }
                }

                // Update failed
                if (forModuleUpdateAction) {
                    dataAccess.finishModuleUpdateAction();
                    if (error.isIgnorableForbiddenError()) {
                        dataAccess.handlePendingModuleUpdateAction(MainActivity.this);
                    }
                }
            }

            public void onRequestProgress(final String message) {
                Runnable runnable = new Runnable() {
                    public void run() {
                        if (pd != null) {
                            pd.setMessage(message);
                        }
                    }
                };
                // The latest message is kept in downloadMessage so that a progress dialog
                // recreated in onResume or onCreate shows it. runOnUiThread makes the dialog
                // update on the main thread whichever thread calls this.
                downloadMessage = message;
                runOnUiThread(runnable);
            }

            @Override
            public void onRequestSuccess(Object result) {
                downloadInProgress = false;

                if (pd != null) {
                    pd.dismiss();
                    pd = null;
                }

                setProgressBarIndeterminateVisibility(false);

                if (AppVisibilityMonitor.getInstance().isAppVisible()) {
                    restartMainActivity();
                } else {
                    Log.debug("App not visible - pending main activity restart");
                    needMainActivityRestart = true;
                }
                if (forModuleUpdateAction) {
                    dataAccess.finishModuleUpdateAction();
                }
            }
        };
    }

    /**
     * Posts to the main looper with a 3000 ms delay. The check runs only if the activity is still
     * RESUMED and no GPS or restrictions request has started in the meantime.
     */
    private void scheduleUnusedAppRestrictionsDisableRequest() {
        // Check again after a short delay, if the screen is still resumed
        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                    if (!gpsPermissionsRequestInProgress && !unusedAppRestrictionsDisableRequestInProgress) {
                        if (needUnusedAppRestrictionsDisableRequest()) {
                            Log.debug("scheduleUnusedAppRestrictionsDisableRequest(): Requesting unused app restrictions disable");
                            requestUnusedAppRestrictionsDisable();
                        } else {
                            Log.debug("scheduleUnusedAppRestrictionsDisableRequest(): Don't need disable request");
                        }
                    } else {
                        Log.debug("scheduleUnusedAppRestrictionsDisableRequest(): Permission request or disable request in progress already");
                    }
                } else {
                    Log.debug("scheduleUnusedAppRestrictionsDisableRequest(): Screen not resumed");
                }
            }
        }, 3000); // 3 seconds
    }

    /**
     * LocalBroadcastManager counterparts of the register methods above, called from onPause,
     * startLogout and finishLogout.
     */
    private void unRegisterLoginErrorBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginErrorBroadcastReceiver);
    }

    private void unRegisterLogoutBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutBroadcastReceiver);
    }

    private void unRegisterModuleUpdateBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(moduleUpdateBroadcastReceiver);
    }

    private void unRegisterPasswordExpirationBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(passwordExpirationBroadcastReceiver);
    }
}
