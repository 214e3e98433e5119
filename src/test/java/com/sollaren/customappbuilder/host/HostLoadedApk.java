package com.sollaren.customappbuilder.host;

import android.app.LoadedApk;
import android.content.pm.ApplicationInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLoadedApk;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's ApplicationInfo as a phone gives it: the package manager names the app's process
 * after its package when the manifest names none. Robolectric leaves processName null from SDK 28
 * on, so WorkManager, which compares the running process with it, takes the app for a secondary
 * process and runs none of its jobs.
 */
@Implements(value = LoadedApk.class, isInAndroidSdk = false)
public class HostLoadedApk extends ShadowLoadedApk
{
    @Implementation
    protected ApplicationInfo getApplicationInfo()
    {
        ApplicationInfo info = ReflectionHelpers.getField(ReflectionHelpers.getField(this, "realLoadedApk"), "mApplicationInfo");
        if (info != null && info.processName == null)
        {
            info.processName = info.packageName;
        }
        return info;
    }
}
