package com.sollaren.customappbuilder.host;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

/**
 * The phone's side of Firebase Cloud Messaging's token: on a phone, Play services and Google's
 * servers hand the app its token; the host has neither, so the real firebase-messaging package runs
 * until it asks for one and this stand-in gives the phone's token, the same one for every call in
 * one app install. The host delivers pushes itself (Host.deliverPushes).
 */
@Implements(FirebaseMessaging.class)
public class HostFirebaseMessaging
{
    private static final String TOKEN = "host-fcm-" + UUID.randomUUID();

    @Implementation
    public Task<String> getToken()
    {
        return Tasks.forResult(TOKEN);
    }
}
