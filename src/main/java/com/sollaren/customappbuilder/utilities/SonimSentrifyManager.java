/*
 * Static wrappers around the SentrifyManager SDK. isSentrifySupported probes for the SDK class by
 * reflection, so callers can test it before using the other methods, which call the SDK directly.
 * register grants the package do-not-kill, no-uninstall and restart-on-crash privileges, disables
 * the location switch in Settings and enables the service if it is off. unregister deregisters the
 * package and re-enables the switch.
 */
package com.sollaren.customappbuilder.utilities;

import com.sonimtech.sdk.ApplicationPrivileges;
import com.sonimtech.sdk.SentrifyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SonimSentrifyManager {

    private static Logger Log = LoggerFactory.getLogger(SonimSentrifyManager.class);

    public static boolean isRegistered(String packageName) {
        boolean retVal = false;

        SentrifyManager sentrifyManager = SentrifyManager.getInstance();
        retVal = sentrifyManager.isPrivilegedApplication(packageName);

        return retVal;
    }

    public static boolean isSentrifySupported() {
        boolean retVal = false;

        try {
            // Throws ClassNotFoundException when the SDK is absent, which leaves the result false.
            Class.forName("com.sonimtech.sdk.SentrifyManager");
            retVal = true;
        } catch (ClassNotFoundException cnfe) {
            Log.debug("Sonim Sentrify not supported on this device");
        }

        return retVal;
    }

    public static void register(String packageName) {
        Log.info("Performing Sentrify registration");
        SentrifyManager sentrifyManager = SentrifyManager.getInstance();
        ApplicationPrivileges appPrivs = new ApplicationPrivileges(packageName);
        appPrivs.setDoNotKill(true);
        appPrivs.setNoUninstall(true);
        appPrivs.setRestartOnCrash(true);
        sentrifyManager.registerApplication(appPrivs);
        sentrifyManager.DisableLocationSwitchInSettings(true);
        // enableService is called only when the service is not already enabled.
        if (!sentrifyManager.isEnabled()) {
            sentrifyManager.enableService(true);
        }
    }

    public static void unregister(String packageName) {
        Log.info("Performing Sentrify registration");
        SentrifyManager sentrifyManager = SentrifyManager.getInstance();
        sentrifyManager.deregisterApplication(packageName);
        sentrifyManager.DisableLocationSwitchInSettings(false);
    }

    private SonimSentrifyManager() {}

}
