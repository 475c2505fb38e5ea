/*
 * Fetches a push message's image in the background and reposts that message's notification with
 * the image as its large icon. PushNotificationsFetchReceiver starts it with
 * ACTION_LOAD_IMAGE_AND_UPDATE_NOTIFICATION and the message as a parcelable extra. onHandleIntent
 * unpacks the message and passes it to loadImageAndUpdateNotification, which requests a bitmap
 * sized for the status-bar large icon. Only when that load succeeds does it rebuild the
 * notification through buildNotification and post it again under id 2212.
 */
package com.dalravo.milanjovic.pushnotifications

import android.app.IntentService
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.util.Log
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.dalravo.milanjovic.pushnotifications.PushNotifier.RegistrationHelper.buildNotification
import jovic.milan.other.ImageLoader

class LoadImageIntentService : IntentService("LoadImageIntentService") {
    override fun onHandleIntent(intent: Intent?) {
        // A null intent, or an intent with any other action, falls through and nothing happens.
        when (intent?.action) {
            ACTION_LOAD_IMAGE_AND_UPDATE_NOTIFICATION -> {
                val pushMessage: PushMessageModel =
                    intent!!.getParcelableExtra(EXTRA_PUSH_NOTIFICATION)

                loadImageAndUpdateNotification(pushMessage)
            }
        }
    }

    private fun loadImageAndUpdateNotification(msg: PushMessageModel) {
        // This one dimension is used for both width and height, and centerCrop crops the image to
        // fill that square.
        val largeIconSize = resources.getDimensionPixelSize(R.dimen.status_bar_notification_large_icon_size)
        ImageLoader.with(this)
            .asBitmap()
            .override(largeIconSize, largeIconSize)
            .centerCrop()
            .load(msg.imageUrl)
            .addListener(object : RequestListener<Bitmap> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets the request go on with its default failure handling,
                    // and the text-only notification already posted stays as it is.
                    Log.d(logTag, "updateNotificationLargeIcon() $e")
                    return false
                }

                override fun onResourceReady(
                    resource: Bitmap?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    Log.d(logTag, "onPushMessage Showing image")
                    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // The builder is rebuilt from the same message, so the title, text and tap
                    // action match what the receiver posted, and only the large icon is added.
                    val notificationBuilder =
                        buildNotification(
                            this@LoadImageIntentService,
                            notificationManager,
                            msg
                        )
                    notificationBuilder.setLargeIcon(resource)
                    // PushNotificationsFetchReceiver posts under the same id, so this replaces its
                    // notification instead of adding a second one.
                    notificationManager.notify(2212, notificationBuilder.build())

                    return false
                }
            }).submit()
    }

    companion object {
        const val ACTION_LOAD_IMAGE_AND_UPDATE_NOTIFICATION =
            "com.example.pushnotifications.action.ACTION_LOAD_IMAGE_AND_UPDATE_NOTIFICATION"

        const val EXTRA_PUSH_NOTIFICATION = "com.example.pushnotifications.extra.EXTRA_PUSH_NOTIFICATION"

        private const val logTag = "LoadImageIntentService"
    }
}
