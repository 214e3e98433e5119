/*
 * Routes push-notification broadcasts to handler methods named inside each intent, using
 * reflection. The activity's FragmentManager is handed in at construction, and register must be
 * called before any intent arrives. onReceive checks the action and then either handles the
 * intent, or queues it while processing is switched off. When processing is switched back on, the
 * queue is replayed in order. processBroadcastIntent turns the JSON payload into the class named
 * in the intent and calls the named static method with the FragmentManager and that payload.
 */
package com.sollaren.customappbuilder.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.utilities.Utilities;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushReceivedBroadcastReceiver extends BroadcastReceiver {

    /**
     * Its static SLF4J logger is shared by all instances and used for debug traces and reflection
     * errors.
     */
    protected static final Logger Log = LoggerFactory.getLogger(PushReceivedBroadcastReceiver.class);

    public static String TAG = "com.sollaren.customappbuilder.ui.activity.PushReceivedBroadcastReceiver";

    private FragmentManager fragmentManager;
    /**
     * Holds the same four actions that register adds to its IntentFilter, so the two lists must
     * change together.
     */
    private String[] intentActions;

    /**
     * Static, so intents queued by one instance are replayed by whichever instance next receives
     * an intent while enabled.
     */
    private static List<Intent> receivedBroadcastIntentQueue = new ArrayList<Intent>();
    private boolean broadcastProcessingEnabled = true;

    public PushReceivedBroadcastReceiver(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;

        intentActions = new String[] {
            "com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES",
            "com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS",
            "com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS",
            "com.sollaren.customappbuilder.broadcast.ENABLE_PUSH_RECEIVED_BROADCAST_PROCESSING"
        };
    }

    /**
     * Calls a static handler of the form name(FragmentManager, Object), named by the
     * "push_handler_class" and "push_handler_method" extras.
     */
    private void processBroadcastIntent(Intent intent) {

        Log.debug("Processing push received broadcast: action={}", intent.getAction());

        String pushHandlerClassName = intent.getStringExtra("push_handler_class");
        String pushHandlerMethodName = intent.getStringExtra("push_handler_method");

        // An intent that lacks either handler name is logged and dropped, and nothing is
        // deserialized.
        if (TextUtils.isEmpty(pushHandlerClassName) || TextUtils.isEmpty(pushHandlerMethodName)) {
            Log.debug("Nothing to process - aborting");
            return;
        }

        try {
            String pushInfoClassName = intent.getStringExtra("push_info_class");
            // The payload class has to be resolved before the JSON in "push_info" can be turned
            // into an object of that type.
            Class<?> pushInfoClass = Class.forName(pushInfoClassName);

            // Deserialize into the class specified by pushInfoClassName
            Object pushInfo = BaseModel.fromJson(intent.getStringExtra("push_info"), pushInfoClass);

            Class<?> klass = Class.forName(pushHandlerClassName);
            Method method = klass.getMethod(
                pushHandlerMethodName,
                FragmentManager.class,
                Object.class
            );

            if (method != null) {
                // The null receiver means the handler must be a public static method; an instance
                // method cannot be called this way.
                method.invoke(null, fragmentManager, pushInfo);
            }

        }
        catch (ReflectiveOperationException e) {
            Log.error("processBroadcastIntent(): ", e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {


        // Actions that Utilities does not accept against intentActions are ignored outright.
        if (!Utilities.validateIntentAction(intent, null, intentActions)) {
            return;
        }

        // The enable signal only sets the flag; the drain below then replays anything queued while
        // processing was off.
        if (intent.getAction().equals("com.sollaren.customappbuilder.broadcast.ENABLE_PUSH_RECEIVED_BROADCAST_PROCESSING")) {
            Log.debug("Push received broadcast processing is now enabled");
            broadcastProcessingEnabled = true;
        }
        else {
            if (!broadcastProcessingEnabled) {
                // Queue the broadcast intent and reprocess it after broadcast processing is enabled
                Log.debug("Received push broadcast but processing is disabled: action={}", intent.getAction());
                receivedBroadcastIntentQueue.add(intent);
                return;
            }
            // Once enabled, a push that arrives while earlier intents still wait is appended, so
            // it runs after them and order is kept.
            if (!receivedBroadcastIntentQueue.isEmpty()) {
                receivedBroadcastIntentQueue.add(intent);
            }
        }

        // Queued intents are replayed oldest first; a push received while others wait was queued
        // last above. With an empty queue the intent just received is handled on its own.
        if (!receivedBroadcastIntentQueue.isEmpty()) {
            // Example: disabled, A and B queued; the enable intent arrives, so A then B are
            // handled and removed from the head until the list is empty.
            do {
                processBroadcastIntent(receivedBroadcastIntentQueue.get(0));
                receivedBroadcastIntentQueue.remove(0);
            } while (!receivedBroadcastIntentQueue.isEmpty());
        }
        else {
            // When the intent is the enable signal, processBroadcastIntent usually returns early,
            // because such an intent normally carries no handler extras.
            processBroadcastIntent(intent);
        }
    }

    public void register(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES");
        intentFilter.addAction("com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS");
        intentFilter.addAction("com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS");
        intentFilter.addAction("com.sollaren.customappbuilder.broadcast.ENABLE_PUSH_RECEIVED_BROADCAST_PROCESSING");
        // The filter only matches intents sent through LocalBroadcastManager, so global system
        // broadcasts never reach this receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
    }

    /**
     * This is static, so it can be called without a receiver reference; enabling happens when the
     * broadcast reaches a registered instance.
     */
    public static void enablePushReceivedBroadcastProcessing(Context context) {
        Broadcast.send(context, "com.sollaren.customappbuilder.broadcast.ENABLE_PUSH_RECEIVED_BROADCAST_PROCESSING");
    }

    /**
     * This changes only this instance's flag. Intents received afterwards are queued until an
     * enable broadcast arrives.
     */
    public void disablePushReceivedBroadcastProcessing() {
        broadcastProcessingEnabled = false;
    }

    /**
     * Must pair with register, called on the same context's LocalBroadcastManager.
     */
    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

} // class PushReceivedBroadcastReceiver
