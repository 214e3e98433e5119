package com.sollaren.customappbuilder.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.LoadedApk;
import android.content.pm.ApplicationInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLoadedApk;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's installed package: on a phone the app's process is named after its package when the
 * manifest names none, and ApplicationInfo.processName says so; Robolectric leaves it empty.
 * WorkManager compares the two and runs work only in that default process.
 */
@Implements(value = LoadedApk.class, isInAndroidSdk = false)
public class HostLoadedApk extends ShadowLoadedApk
{
    @RealObject
    private LoadedApk real;

    @Implementation
    protected ApplicationInfo getApplicationInfo()
    {
        ApplicationInfo info = reflector(LoadedApkReflector.class, real).getApplicationInfo();
        if (info != null && info.processName == null)
        {
            info.processName = info.packageName;
        }
        return info;
    }

    @ForType(LoadedApk.class)
    interface LoadedApkReflector
    {
        @Direct
        ApplicationInfo getApplicationInfo();
    }
}
