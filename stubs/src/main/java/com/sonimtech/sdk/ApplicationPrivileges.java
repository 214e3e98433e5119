/*
 * Stand-in for the Sonim device SDK (com.sonimtech.sdk), which is part of Sonim devices and on no
 * registry (README, "Stand-ins"). It keeps the registrations and settings in memory; nothing is
 * enforced on the device. Being on the class path, it makes
 * SonimSentrifyManager.isSentrifySupported() true.
 */
package com.sonimtech.sdk;

/** What the device guarantees a registered application. */
public class ApplicationPrivileges {
    private final String packageName;
    private boolean doNotKill;
    private boolean noUninstall;
    private boolean restartOnCrash;

    public ApplicationPrivileges(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setDoNotKill(boolean doNotKill) {
        this.doNotKill = doNotKill;
    }

    public boolean isDoNotKill() {
        return doNotKill;
    }

    public void setNoUninstall(boolean noUninstall) {
        this.noUninstall = noUninstall;
    }

    public boolean isNoUninstall() {
        return noUninstall;
    }

    public void setRestartOnCrash(boolean restartOnCrash) {
        this.restartOnCrash = restartOnCrash;
    }

    public boolean isRestartOnCrash() {
        return restartOnCrash;
    }
}
