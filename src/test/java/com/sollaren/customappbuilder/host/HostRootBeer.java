package com.sollaren.customappbuilder.host;

import com.scottyab.rootbeer.RootBeer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's side of the root checks. RootBeer probes the file system (su and magisk binaries on
 * PATH), the mounts, the system properties and its native library; on the host those are this
 * Linux machine's, which has /usr/bin/su. The phone the host presents has a stock, read-only
 * system where those probes find nothing (root apps in the package manager and the build's tags
 * are still checked by RootBeer itself). The app checks once, at its start; a test that needs a
 * rooted phone uses the app's root test mode (TestManager's "rtm" broadcast).
 */
@Implements(RootBeer.class)
public class HostRootBeer
{
    @Implementation
    public boolean checkForBinary(String filename)
    {
        return false;
    }

    @Implementation
    public boolean checkSuExists()
    {
        return false;
    }

    @Implementation
    public boolean checkForRWPaths()
    {
        return false;
    }

    @Implementation
    public boolean checkForDangerousProps()
    {
        return false;
    }

    @Implementation
    public boolean checkForRootNative()
    {
        return false;
    }
}
