/*
 * Runs on each alarm broadcast that PushNotifier schedules: it fetches the current message for the
 * stored user id and shows it. The network call runs on the io scheduler, and the result arrives
 * on the main thread. There, showPushNotification posts a text notification at once and, if the
 * message has an image url, starts LoadImageIntentService to repost it with the image. Fetch
 * errors are only logged, through the shared MessageErrorHandler instance.
 */
package com.dalravo.milanjovic.pushnotifications

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.dalravo.milanjovic.pushnotifications.PushNotifier.RegistrationHelper
import com.dalravo.milanjovic.pushnotifications.PushNotifier.RegistrationHelper.buildNotification
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class PushNotificationsFetchReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val preferences = PushPreferences(context)
        RegistrationHelper
            .createPushApi()
            .fetchMessage(preferences.userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                Log.d(logTag, "Got push message from backend.")
                showPushNotification(context, it)
            }, MessageErrorHandler.Instance)
    }

    private fun showPushNotification(context: Context, msg: PushMessageModel) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // areNotificationsEnabled exists only from API 24, so below that the notification is
        // always posted. From API 24 on, nothing is posted while the user has notifications turned
        // off, and the image service is not started either.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || notificationManager.areNotificationsEnabled()) {
            val notificationBuilder = buildNotification(context, notificationManager, msg)
            notificationManager.notify(2212, notificationBuilder.build())

            // With an image url, the service loads the image and reposts the notification with it
            // as the large icon.
            if (msg.imageUrl != null && msg.imageUrl.isNotEmpty()) {
                Log.d(logTag, "onPushMessage Fetchig image")
                context.startService(Intent(context, LoadImageIntentService::class.java)
                    .setAction(LoadImageIntentService.ACTION_LOAD_IMAGE_AND_UPDATE_NOTIFICATION)
                    .putExtra(LoadImageIntentService.EXTRA_PUSH_NOTIFICATION, msg))
            }
        }
    }

    /**
     * One shared instance, typed for Throwable, handles every fetch error, and it only logs.
     */
    private class MessageErrorHandler<T : Throwable> : Consumer<T> {
        companion object {
            val Instance = MessageErrorHandler<Throwable>()
        }

        override fun accept(t: T) {
            logMessageError(t)
        }

        private fun logMessageError(e: Throwable) {
            Log.d(logTag, "Error getting push message from backend:", e)
        }
    }

    companion object {
        private const val logTag = "PushNotificationsFetchReceiver"
    }
}
