/*
 * Receives Firebase Cloud Messaging callbacks: onMessageReceived passes a non-empty data payload
 * to a new PushHandler while holding a wake lock, and onNewToken forces push registration to run
 * again.
 */
package com.sollaren.customappbuilder.transport.push;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.utilities.WakeLocks;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushListenerService extends FirebaseMessagingService {

    private final static Logger Log = LoggerFactory.getLogger(PushListenerService.class);

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        WakeLocks.acquireGCMHandlerWakeLock(MainApp.getAppContext());
        // The finally block releases the wake lock even when processPush throws, so each acquire
        // is matched by one release.
        try {
            String from = remoteMessage.getFrom();
            Map<String, String> data = remoteMessage.getData();
            Log.debug("Received push from: {}", from);

            if (data != null && !data.isEmpty()) {
                new PushHandler().processPush(this, data);
            }
        } finally {
            WakeLocks.releaseGCMHandlerWakeLock(MainApp.getAppContext());
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.debug("onNewToken(): new token={}", token);
        IDataAccess dataAccess = DataAccess.getInstance();
        // Only an already registered, logged-in session that is not logging out is reset; clearing
        // the flag first lets the registration branch in PushRegJobWork fetch and save the new
        // token.
        if (dataAccess.isLoggedIn() && !dataAccess.isLoggingOut() && dataAccess.isFcmRegistered()) {
            // mark as unregistered so registration runs again with the new token
            dataAccess.setFcmRegistered(false);
            // need to perform registration work
            PushRegJob.startJob();
        }
    }
}
