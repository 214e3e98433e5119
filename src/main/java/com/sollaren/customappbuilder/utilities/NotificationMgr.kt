/*
 * Creates the app's two notification channels, and builds, posts and cancels notifications by
 * fixed integer IDs. createChannels() must run before posting on a channel, because on Android 8
 * and later a notification on a channel ID that does not exist is not displayed.
 * createNotification() returns the built notification whether or not it posts it. Posting with an
 * ID that is already in use replaces that notification, and cancelNotification() removes it by the
 * same ID.
 */
package com.sollaren.customappbuilder.utilities

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager

import androidx.core.app.NotificationCompat

import com.att.workforcemanager.sec.R

class NotificationMgr
{
    companion object
    {
        // Each constant names one notification slot. All values are distinct, so posting or
        // cancelling one never touches another.
        const val DOZE_NOTIFICATION_ID = 1004
        const val FOREGROUND_NOTIFICATION_ID = 1003
        const val MESSAGE_NOTIFICATION_ID = 1001
        const val ORDER_NOTIFICATION_ID = 1002
        const val ORDER_STATUS_SUBMISSION_FAILED_NOTIFICATION_ID = 1009
        const val LOCATION_DISABLED_NOTIFICATION_ID = 1006
        const val LOCATION_SERVICE_START_FAILED_NOTIFICATION_ID = 1010
        const val TIMEKEEPING_NOTIFICATION_ID = 1005
        const val TRANSFER_NOTIFICATION_ID = 1007
        const val TRANSFER_SUBMISSION_FAILED_NOTIFICATION_ID = 1008
        const val HIGH_IMPORTANCE_CHANNEL_ID = "cab_high_importance_channel"
        const val LOW_IMPORTANCE_CHANNEL_ID = "cab_low_importance_channel"

        @JvmStatic
        @SuppressLint("WrongConstant")
        fun createChannels(context: Context)
        {
            val highImportance = NotificationChannel(HIGH_IMPORTANCE_CHANNEL_ID,
                context.getString(R.string.important), NotificationManager.IMPORTANCE_HIGH)
            highImportance.enableLights(true)
            highImportance.lightColor = Color.RED
            highImportance.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                Notification.AUDIO_ATTRIBUTES_DEFAULT)
            highImportance.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

            // Creating a channel whose ID already exists does not reset settings the user has
            // changed, such as sound or importance.
            getManager(context).createNotificationChannel(highImportance)

            val lowImportance = NotificationChannel(LOW_IMPORTANCE_CHANNEL_ID,
                context.getString(R.string.information), NotificationManager.IMPORTANCE_LOW)
            lowImportance.setShowBadge(false) // launcher icon should not show badge count
            lowImportance.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

            getManager(context).createNotificationChannel(lowImportance)
        }

        @JvmStatic
        fun createNotification(context: Context, id: Int, title: String, text: String?, subText: String?,
                               autoCancel: Boolean, onGoing: Boolean, onlyAlertOnce: Boolean, whenMillis: Long,
                               show: Boolean, channelId: String, destinationIntent: Intent?): Notification
        {
            var pendingIntent: PendingIntent? = null

            if (destinationIntent != null)
            {
                // Request code 0 with FLAG_UPDATE_CURRENT means that intents which compare equal
                // share one PendingIntent, so the latest extras replace earlier ones.
                // FLAG_IMMUTABLE stops the receiving side from filling in the intent.
                pendingIntent = PendingIntent.getActivity(context, 0, destinationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            }

            val builder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(Utilities.getLauncherIconBitmap(context))
                .setContentTitle(title)
                .setContentText(text)
                .setSubText(subText)
                .setAutoCancel(autoCancel)
                .setOngoing(onGoing)
                .setOnlyAlertOnce(onlyAlertOnce)
                .setContentIntent(pendingIntent)

            // -1 means no timestamp: setWhen and setShowWhen are skipped and the builder's default
            // applies.
            if (whenMillis != -1L)
            {
                builder
                    .setWhen(whenMillis)
                    .setShowWhen(true)
            }

            val f = builder.build()

            // When show is false the notification is only built and returned for the caller to
            // use.
            if (show) getManager(context).notify(id, f)

            return f
        }

        private fun getManager(context: Context): NotificationManager {
            return context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }

        @JvmStatic
        fun cancelNotification(context: Context, id: Int)
        {
            // Does nothing if no notification with this ID is showing.
            getManager(context).cancel(id)
        }
    }

}
