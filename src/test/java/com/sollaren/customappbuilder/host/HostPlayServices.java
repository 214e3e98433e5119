package com.sollaren.customappbuilder.host;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's Google Play services: a phone has them installed and up to date, which Robolectric
 * has no package for. Only the availability check the app makes is answered.
 */
@Implements(GoogleApiAvailability.class)
public class HostPlayServices
{
    @Implementation
    public int isGooglePlayServicesAvailable(Context context)
    {
        return ConnectionResult.SUCCESS;
    }
}
