package com.sollaren.customappbuilder.host;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.nio.charset.StandardCharsets;

/**
 * The host's package manager: Robolectric installs the app unsigned, where a phone has the
 * signing certificate of the installed package. This gives the app's package one (a local
 * debug key, not the maker's).
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class HostPackageManager extends ShadowApplicationPackageManager
{
    private static final Signature DEBUG_KEY = new Signature("host debug key".getBytes(StandardCharsets.US_ASCII));

    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException
    {
        return signed(super.getPackageInfo(packageName, flags));
    }

    private static PackageInfo signed(PackageInfo info)
    {
        if (info != null && info.signatures == null)
        {
            info.signatures = new Signature[] {DEBUG_KEY};
        }
        return info;
    }
}
