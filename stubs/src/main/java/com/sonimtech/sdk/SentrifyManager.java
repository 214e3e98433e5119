/*
 * Stand-in for the Sonim device SDK (com.sonimtech.sdk), which is part of Sonim devices and on no
 * registry (README, "Stand-ins"). It keeps the registrations and settings in memory; nothing is
 * enforced on the device. Being on the class path, it makes
 * SonimSentrifyManager.isSentrifySupported() true.
 */
package com.sonimtech.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The device's privileged-application service. */
public class SentrifyManager {
    private static final SentrifyManager INSTANCE = new SentrifyManager();

    private final Map<String, ApplicationPrivileges> registered = new ConcurrentHashMap<>();
    private volatile boolean enabled;
    private volatile boolean locationSwitchDisabled;

    private SentrifyManager() {
    }

    public static SentrifyManager getInstance() {
        return INSTANCE;
    }

    /** True while the package is registered and the service is on. */
    public boolean isPrivilegedApplication(String packageName) {
        return enabled && registered.containsKey(packageName);
    }

    /** Replaces an earlier registration of the same package. */
    public void registerApplication(ApplicationPrivileges privileges) {
        registered.put(privileges.getPackageName(), privileges);
    }

    public void deregisterApplication(String packageName) {
        registered.remove(packageName);
    }

    /** Locks (true) or unlocks the location switch in the device settings. */
    public void DisableLocationSwitchInSettings(boolean disable) {
        locationSwitchDisabled = disable;
    }

    public boolean isLocationSwitchDisabled() {
        return locationSwitchDisabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void enableService(boolean enable) {
        enabled = enable;
    }
}
