/*
 * Drives the push-notification flow under Robolectric against a local PushBackend. Registering
 * stores the user in PushPreferences, sends the app's package to the backend, and sets an
 * eight-hourly RTC_WAKEUP alarm aimed at PushNotificationsFetchReceiver. fireAlarm stands in for
 * that alarm, so the receiver fetches the device's message and posts notification 2212. setUp
 * makes the IO and main schedulers trampoline, so Rx work runs on the calling thread, and puts the
 * backend's url in the push.backend.url property; tearDown undoes both.
 */
package com.dalravo.milanjovic.pushnotifications

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import backend.push.PushBackend
import com.google.gson.JsonObject
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushNotificationsTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val notifications = shadowOf(manager)
    private lateinit var backend: PushBackend

    @Before
    fun setUp() {
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
        backend = PushBackend(0)
        System.setProperty("push.backend.url", backend.url())
    }

    @After
    fun tearDown() {
        backend.stop()
        System.clearProperty("push.backend.url")
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
    }

    @Test
    fun registrationStoresTheUserRegistersAndSchedulesTheFetch() {
        PushNotifier.registerDevice(context, "device-1")

        assertEquals("device-1", PushPreferences(context).userId)
        assertTrue(PushPreferences(context).isRegistered)
        assertEquals(context.packageName, backend.appPackage("device-1"))
        // single() also checks that exactly one alarm was set. The interval is eight hours in
        // milliseconds.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(AlarmManager.INTERVAL_HOUR * 8, alarm.interval)
        assertEquals(PushNotificationsFetchReceiver::class.java.name,
            shadowOf(alarm.operation).savedIntent.component!!.className)
    }

    @Test
    fun aFailedRegistrationLeavesNoAlarmAndARegisteredDeviceOnlyReschedules() {
        // With the backend down the registration fails, so the device must stay unregistered and
        // no alarm may be set.
        backend.stop()
        PushNotifier.registerDevice(context, "device-1")
        assertFalse(PushPreferences(context).isRegistered)
        assertTrue(alarms.scheduledAlarms.isEmpty())

        // The stopped backend is replaced, and the property is set again because the new backend's
        // url may differ; tearDown then stops this one.
        backend = PushBackend(0)
        System.setProperty("push.backend.url", backend.url())
        // Marking the device registered by hand makes the call skip the backend (device-2 never
        // reaches it), yet it still leaves exactly one alarm.
        PushPreferences(context).isRegistered = true
        PushNotifier.registerDevice(context, "device-2")
        assertFalse(backend.isRegistered("device-2"))
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test
    fun theAlarmFetchesTheMessageAndPostsItsNotification() {
        PushNotifier.registerDevice(context, "device-1")

        val notification = fireAlarm()!!

        assertEquals("PROMOTIONS_CHANNEL", notification.channelId)
        assertEquals("New themes in the store", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Three new themes are waiting for you. Have a look!",
            notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val action = shadowOf(notification.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, action.action)
        assertEquals("https://themes.example/new", action.dataString)
        assertEquals("Promotions", manager.getNotificationChannel("PROMOTIONS_CHANNEL").name)
    }

    @Test
    fun nothingIsPostedWhenNotificationsAreOffThereIsNoMessageOrTheFetchFails() {
        PushNotifier.registerDevice(context, "device-1")
        notifications.setNotificationsEnabled(false)
        assertNull(fireAlarm())

        notifications.setNotificationsEnabled(true)
        // The fire above already took the device's only message although nothing was shown, so
        // this fire finds none.
        assertNull("the only message was taken", fireAlarm())

        backend.queue("device-1", JsonObject().apply { addProperty("titleText", "Later") })
        // The message just queued can't be fetched once the backend is stopped, and the failed
        // fetch must post nothing.
        backend.stop()
        assertNull(fireAlarm())
    }

    @Test
    fun aMessageImageBecomesTheNotificationsLargeIcon() {
        PushNotifier.registerDevice(context, "device-1")
        assertNull(fireAlarm()!!.getLargeIcon())

        val serviceIntent = shadowOf(context).nextStartedService
        assertEquals(LoadImageIntentService::class.java.name, serviceIntent.component!!.className)
        // Robolectric only records started services, so the test builds the IntentService from
        // that intent and runs handleIntent itself.
        Robolectric.buildIntentService(LoadImageIntentService::class.java, serviceIntent).create().handleIntent()

        // Polls for up to 10 seconds, idling the main looper every 20 ms, until notification 2212
        // comes back with its large icon.
        val deadline = System.currentTimeMillis() + 10_000
        while (notifications.getNotification(2212).getLargeIcon() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertNotNull(notifications.getNotification(2212).getLargeIcon())
        assertEquals("New themes in the store",
            notifications.getNotification(2212).extras.getString(Notification.EXTRA_TITLE))
    }

    /** Fires the scheduled fetch alarm as AlarmManager would; returns the notification then shown. */
    private fun fireAlarm(): Notification? {
        // Cancelling first removes earlier notifications, so a null result means this fire posted
        // nothing.
        manager.cancelAll()
        alarms.scheduledAlarms.single().operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        return notifications.getNotification(2212)
    }
}
