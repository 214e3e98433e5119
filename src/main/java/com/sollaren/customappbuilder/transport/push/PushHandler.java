/*
 * Turns an incoming push data map into a refresh of app data. processPush first checks, in order,
 * that app startup is complete, the user database is open, the user is logged in and a pushType
 * key is present, and it drops the push with an error log at the first check that fails.
 * handlePush then maps the type name onto PushType and calls one handler. Message, order, transfer
 * and GPS settings pushes each ask the TransportManager's API client to download that data with
 * the same "cancel_refresh" argument, while module pushes build a ModuleUpdateAction for the data
 * layer. No state is kept between calls; every value comes from the context, the map and the
 * singletons.
 */
package com.sollaren.customappbuilder.transport.push;

import android.content.Context;
import android.text.TextUtils;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.ModuleUpdateAction;
import com.sollaren.customappbuilder.models.ModuleUpdateActionType;
import com.sollaren.customappbuilder.models.PushType;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.utilities.Utilities;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushHandler {
    private final static Logger Log = LoggerFactory.getLogger(PushHandler.class);

    private void handleGpsSchemaPush(Context context) {
        Log.debug("Handling Gps schema push");
        TransportManager.getInstance().getCabApiClient().downloadGpsSettings(context, "cancel_refresh");
    }

    private void handleMessagePush(Context context) {
        Log.debug("Handling message push");
        TransportManager.getInstance().getCabApiClient().downloadMessages(context, "cancel_refresh");
    }

    /**
     * Of the three keys, only moduleAction must be present and valid; a missing moduleType gives a
     * null type and a missing companyModuleId gives -1.
     */
    private void handleModulePush(Context context, Map<String, String> data, IDataAccess dataAccess) {
        String moduleActionTxt = data.get("moduleAction");
        String moduleTypeTxt = data.get("moduleType");
        String companyModuleIdTxt = data.get("companyModuleId");
        Log.debug("Handling Modules push: moduleAction={}, moduleType={}, companyModuleId={}", moduleActionTxt, moduleTypeTxt, companyModuleIdTxt);

        // "moduleAction" is required; a push with a missing or unknown name is logged and dropped.
        ModuleUpdateActionType moduleUpdateActionType;
        try {
            moduleUpdateActionType = ModuleUpdateActionType.valueOf(moduleActionTxt);
        } catch (IllegalArgumentException | NullPointerException e) {
            Log.error("Can't process push - invalid moduleAction: {}", moduleActionTxt);
            return;
        }
        ModuleType moduleType = null;
        if (!TextUtils.isEmpty(moduleTypeTxt)) {
            moduleType = ModuleType.valueOf(moduleTypeTxt);
            // A FormRouting module is always saved as a Refresh, whatever action the push named.
            if (moduleType == ModuleType.FormRouting) {
                Log.debug("Form routing module update detected - forcing update action to refresh");
                moduleUpdateActionType = ModuleUpdateActionType.Refresh;
            }
        }

        long companyModuleId = -1;
        if (!TextUtils.isEmpty(companyModuleIdTxt)) {
            companyModuleId = Long.parseLong(companyModuleIdTxt);
        }

        ModuleUpdateAction moduleUpdateAction = new ModuleUpdateAction(moduleUpdateActionType, moduleType, companyModuleId);
        dataAccess.saveAndHandleModuleUpdateAction(context, moduleUpdateAction);
    }

    private void handleOrderPush(Context context, Map<String, String> data, IDataAccess dataAccess) {
        Log.debug("Handling order push");
        String deviceSN = data.get("deviceSN");
        // A blank deviceSN always leads to the download; only a deviceSN equal to this device's
        // own id stops it.
        if (!Utilities.isNullOrEmpty(deviceSN)) {
            if (deviceSN.equals(dataAccess.getDeviceId(context))) {
                Log.error("Can't process push - deviceSN is same as this device");
                return;
            }
        }
        TransportManager.getInstance().getCabApiClient().downloadOrders(context, "cancel_refresh");
    }

    private void handlePush(Context context, String pushTypeTxt, Map<String, String> data, IDataAccess dataAccess) {
        Log.debug("Received push type: {}", pushTypeTxt);
        // An unknown type name is logged and dropped here, so the default branch is reached only by
        // enum values that have no case.
        PushType pushType;
        try {
            // Only IllegalArgumentException is caught because processPush has already rejected a
            // null or empty pushTypeTxt.
            pushType = PushType.valueOf(pushTypeTxt);
        } catch (IllegalArgumentException e) {
            Log.error("Can't process push - unknown pushType: {}", pushTypeTxt);
            return;
        }
        switch (pushType) {
            case Message:
                handleMessagePush(context);
                break;
            case Order:
                handleOrderPush(context, data, dataAccess);
                break;
            case FormRouting: // Transfer push
                handleTransferPush(context);
                break;
            case GpsSchema:
                handleGpsSchemaPush(context);
                break;
            case Modules:
                handleModulePush(context, data, dataAccess);
                break;
            default:
                Log.debug("handlePush(): Unknown PushType");
                break;
        }
    }

    private void handleTransferPush(Context context) {
        Log.debug("Handling transfer push");
        TransportManager.getInstance().getCabApiClient().downloadTransfers(context, "cancel_refresh");
    }

    public void processPush(Context context, Map<String, String> data) {
        Log.debug("RX push: {}", data);

        // The application context must be a MainApp for this cast; pushes that arrive before
        // startup finishes are dropped, not queued.
        if (!((MainApp) context.getApplicationContext()).isAppStartupComplete()) {
            Log.error("Can't process push - app startup in progress");
            return;
        }

        IDataAccess dataAccess = DataAccess.getInstance();
        // Later handlers read the device id and save module actions through this data access, so
        // it is checked for an open database and a login before any handler runs.
        if (!dataAccess.isUserDatabaseOpen()) {
            Log.error("Can't process push - user database is not open");
            return;
        }

        if (!dataAccess.isLoggedIn()) {
            Log.error("Can't process push - not logged in");
            return;
        }

        String pushTypeTxt = data.get("pushType");
        if (Utilities.isNullOrEmpty(pushTypeTxt)) {
            Log.error("Can't process push - pushType is missing");
            return;
        }

        handlePush(context, pushTypeTxt, data, dataAccess);
    }
}
