/*
 * Connects the app to the push backend and turns messages into notifications. registerDevice
 * stores the user id and then either sends a registration request or, if the device is already
 * registered, goes straight to scheduleAlarm. A successful registration sets the registered flag
 * and also calls scheduleAlarm, so the fetch alarm is set only once registration has succeeded.
 * The alarm fires PushNotificationsFetchReceiver, which uses createPushApi and buildNotification
 * from this companion to fetch and show messages.
 */
package com.dalravo.milanjovic.pushnotifications

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.util.Log
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class PushNotifier {
    /**
     * Handles registration of device for push notifications and fetching them from backend.
     */
    companion object RegistrationHelper {
        private val tag = "d"

        /**
         * Every call builds a new OkHttp client and Retrofit instance, and nothing is cached. The
         * connect, read and write timeouts are each 60 * 1000 ms, which is 60 seconds.
         */
        fun createPushApi(): PushApi {
            val retrofitBuilder = Retrofit.Builder()
            val clientBuilder = OkHttpClient.Builder()

            val loggingInterceptor = HttpLoggingInterceptor()
            // At level NONE the interceptor logs nothing; a higher level would print requests and
            // responses.
            loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
            clientBuilder.addInterceptor(loggingInterceptor)
            clientBuilder.connectTimeout(60 * 1000, TimeUnit.MILLISECONDS)
            clientBuilder.readTimeout(60 * 1000, TimeUnit.MILLISECONDS)
            clientBuilder.writeTimeout(60 * 1000, TimeUnit.MILLISECONDS)

            retrofitBuilder.client(clientBuilder.build())
            retrofitBuilder.addConverterFactory(GsonConverterFactory.create(com.google.gson.GsonBuilder().create()))
            retrofitBuilder.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            // The push.backend.url system property overrides the default base url. Retrofit needs
            // the base url to end with a slash, so the relative paths in PushApi resolve under it.
            retrofitBuilder.baseUrl(System.getProperty("push.backend.url", "https://push-backend.example/"))

            return retrofitBuilder.build().create(PushApi::class.java)
        }

        /**
         * Returns a builder rather than a built notification, so LoadImageIntentService can add a
         * large icon before posting. On API 26+ the channel is created on every call, and creating
         * a channel that already exists is allowed.
         */
        fun buildNotification(
            context: Context,
            notificationManager: NotificationManager,
            msg: PushMessageModel
        ): NotificationCompat.Builder {

            // Create the NotificationChannel, but only on API 26+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelName = context.getString(R.string.Promotions)
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val channel = NotificationChannel("PROMOTIONS_CHANNEL", channelName, importance)
                notificationManager.createNotificationChannel(channel)
            }

            val actionIntent: PendingIntent?
            if (msg.actionUrl != null && msg.actionUrl.isNotEmpty()) {
                val action = Intent(Intent.ACTION_VIEW, Uri.parse(msg.actionUrl))
                actionIntent = PendingIntent.getActivity(context, 0, action, 0)
            } else {
                actionIntent = null
            }

            val builder = NotificationCompat.Builder(context, "PROMOTIONS_CHANNEL")

            // getIdentifier returns 0 when the package has no mipmap named ic_launcher, and in
            // that case no small icon is set.
            context.resources.getIdentifier("ic_launcher", "mipmap", context.packageName).let {
                if (it != 0) {
                    builder.setSmallIcon(it)
                }
            }
            if (msg.titleText != null && msg.titleText.isNotEmpty()) {
                builder.setContentTitle(msg.titleText)
            }
            // Auto-cancel is turned on only when there is description text, so only those
            // notifications go away when tapped.
            if (msg.descriptionText != null && msg.descriptionText.isNotEmpty()) {
                builder.setContentText(msg.descriptionText)
                builder.setStyle(NotificationCompat.BigTextStyle().bigText(msg.descriptionText))
                builder.setAutoCancel(true)
            }
            if (actionIntent != null) {
                builder.setContentIntent(actionIntent)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId("PROMOTIONS_CHANNEL")
            }

            return builder
        }

        /**
         * Registers the device for push notifications.
         *
         * @param context Context to use.
         * @param userId  User id.
         */
        fun registerDevice(
            context: Context,
            userId: String
        ) {
            // The application context is used because the Rx chain and RegisterSuccessAction keep
            // it after this call returns.
            val appContext = context.applicationContext
            val preferences = PushPreferences(appContext)
            // The id is stored before the flag is checked, so the registration request and later
            // fetches both read the new value. A call with a different id while isRegistered is
            // true only reschedules the alarm.
            preferences.userId = userId
            val backend = createPushApi()
            if (!preferences.isRegistered) {
                //register on backend
                val appPackage = appContext.packageName
                requestRegistration(appContext, backend, preferences, appPackage)
            } else {
                //already registered, we can just start fetching notifications
                scheduleAlarm(appContext)
            }
        }

        private fun requestRegistration(
            context: Context,
            backend: PushApi,
            preferences: PushPreferences,
            appPackage: String
        ) {
            // retry(2) resubscribes up to two more times on error, for at most three attempts,
            // before RegisterErrorHandler logs the failure. isRegistered then stays false, so the
            // next registerDevice call tries again.
            backend
                .registerUser(preferences.userId, appPackage)
                .retry(2)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(RegisterSuccessAction(preferences, context), RegisterErrorHandler.Instance)
        }

        /**
         * Schedules the alarm to begin fetching push notifications.
         *
         * @param context The context to use.
         */
        private fun scheduleAlarm(context: Context) {
            // The first alarm fires 30 seconds (30 * 1000 ms) from now, in wall-clock time.
            val firstTime = System.currentTimeMillis() + (30 * 1000)
            val i = Intent(context, PushNotificationsFetchReceiver::class.java)
            // The context, request code 0 and intent are the same on every call, so this
            // PendingIntent matches earlier ones. cancel therefore removes any previous alarm
            // before the new one is set.
            val pi = PendingIntent.getBroadcast(context, 0, i, 0)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            //clear any old alarm
            alarmManager.cancel(pi)
            //repeat roughly every 8 hours
            alarmManager.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                firstTime,
                AlarmManager.INTERVAL_HOUR * 8L,
                pi
            )
        }

        /**
         * Keeps the preferences and context until the request completes, and runs on the main
         * thread because of observeOn.
         */
        private class RegisterSuccessAction(private val preferences: PushPreferences, private val context: Context) : Action {

            override fun run() {
                Log.d(tag, "Successfully registered the device on backend.")
                //mark as registered, so we will not try to do this again
                preferences.isRegistered = true

                //start receiving notifications
                scheduleAlarm(context)
            }
        }

        /**
         * One shared instance, typed for Throwable, serves all registration errors and only logs
         * them.
         */
        private class RegisterErrorHandler<T : Throwable> : Consumer<T> {
            companion object {
                val Instance = RegisterErrorHandler<Throwable>()
            }

            override fun accept(t: T) {
                logRegistrationError(t)
            }

            private fun logRegistrationError(e: Throwable) {
                Log.d(tag, "Failed to registered the device on backend due to: ", e)
            }
        }
    }
}
