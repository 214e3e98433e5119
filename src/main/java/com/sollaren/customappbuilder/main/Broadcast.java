/*
 * Sends broadcasts that stay inside the app's own process, and holds the action strings that
 * senders and receivers share. All four send overloads end in send(Context, Intent), which hands
 * the intent to the LocalBroadcastManager for that context. The overloads without a context use
 * MainApp.getAppContext(), which MainApp sets in onCreate.
 */
package com.sollaren.customappbuilder.main;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class Broadcast
{
    public static final String APP_STARTUP_COMPLETE = "com.sollaren.customappbuilder.broadcast.APP_STARTUP_COMPLETE";
    public static final String LOGGED_OUT = "com.sollaren.customappbuilder.broadcast.LOGGED_OUT";
    public static final String LOGIN_ERROR = "com.sollaren.customappbuilder.broadcast.LOGIN_ERROR";
    public static final String SOFT_KEY_LEFT_DOWN = "com.sollaren.customappbuilder.broadcast.SOFT_KEY_LEFT_DOWN";
    public static final String SOFT_KEY_RIGHT_DOWN = "com.sollaren.customappbuilder.broadcast.SOFT_KEY_RIGHT_DOWN";
    public static final String TRACKING_STATUS = "com.sollaren.customappbuilder.broadcast.TRACKING_STATUS";
    public static final String UPDATE_MODULE = "com.sollaren.customappbuilder.broadcast.UPDATE_MODULE";
    public static final String UPDATE_MESSAGES = "com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES";
    public static final String UPDATE_MESSAGES_BADGE = "com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES_BADGE";
    public static final String UPDATE_SUBMISSION_HISTORY = "com.sollaren.customappbuilder.broadcast.UPDATE_SUBMISSION_HISTORY";
    public static final String USER_DOWNLOAD_NEEDED = "com.sollaren.customappbuilder.broadcast.USER_DOWNLOAD_NEEDED";
    public static final String ENABLE_PUSH_RECEIVED_BROADCAST_PROCESSING = "com.sollaren.customappbuilder.broadcast.ENABLE_PUSH_RECEIVED_BROADCAST_PROCESSING";
    /**
     * These five constants have no package prefix, unlike the action names around them, so any
     * code that matches on them must use exactly these short strings.
     */
    public static final String PUSH_INFO = "push_info";
    public static final String PUSH_INFO_CLASS = "push_info_class";
    public static final String PUSH_HANDLER_CLASS = "push_handler_class";
    public static final String PUSH_HANDLER_METHOD = "push_handler_method";
    public static final String UPDATE_MODULE_ACTION = "update_module_action";
    public static final String UPDATE_ORDERS = "com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS";
    public static final String UPDATE_ORDERS_BADGE = "com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS_BADGE";
    public static final String UPDATE_TIMEKEEPING = "com.sollaren.customappbuilder.broadcast.UPDATE_TIMEKEEPING";
    public static final String UPDATE_CREW_TIMEKEEPING = "com.sollaren.customappbuilder.broadcast.UPDATE_CREW_TIMEKEEPING";
    public static final String SAVE_WORK = "com.sollaren.customappbuilder.broadcast.SAVE_WORK";
    public static final String TEST = "com.sollaren.customappbuilder.broadcast.TEST";
    public static final String TRANSPORT_SERVICE_STARTED = "com.sollaren.customappbuilder.broadcast.TRANSPORT_SERVICE_STARTED";
    public static final String FAST_TRACKING_ACTIVE = "com.sollaren.customappbuilder.broadcast.FAST_TRACKING_ACTIVE";
    public static final String UPDATE_SUBMISSIONS = "com.sollaren.customappbuilder.broadcast.UPDATE_SUBMISSIONS";
    public static final String PASSWORD_EXPIRATION_NOTIFY = "com.sollaren.customappbuilder.broadcast.PASSWORD_EXPIRATION_NOTIFY";
    public static final String UPDATE_TRANSFER_FORMS = "com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS";
    public static final String UPDATE_TRANSFER_FORMS_BADGE = "com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS_BADGE";
    public static final String LOCATION_DISABLED = "com.sollaren.customappbuilder.broadcast.LOCATION_DISABLED";

    /**
     * Relies on the static context that MainApp.onCreate stores, so call it only after the
     * Application has been created.
     */
    public static void send(String action)
    {
        send(MainApp.getAppContext(), action);
    }

    /**
     * The intent carries only the action, with no extras and no target component, so it reaches
     * every local receiver registered for that action string.
     */
    public static void send(Context context, String action)
    {
        Intent intent = new Intent(action);
        send(context, intent);
    }

    public static void send(Intent intent)
    {
        send(MainApp.getAppContext(), intent);
    }

    /**
     * Delivery goes through LocalBroadcastManager only, so receivers registered with
     * Context.registerReceiver or in the manifest never see these broadcasts; they must register
     * through LocalBroadcastManager.
     */
    public static void send(Context context, Intent intent)
    {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The private constructor means the class is only used through its static members.
     */
    private Broadcast()
    {
    }
}
