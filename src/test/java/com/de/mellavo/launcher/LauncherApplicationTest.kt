/*
 * Checks the launcher application's start-up under Robolectric: its injected members, push
 * registration, cold-start detection and theme switching driven by SetThemeEvent posts on the
 * application's event bus. A PushBackend is started once for the whole class, and its url is
 * written to the push.backend.url system property. Theme tests write an appfilter.xml through
 * themeWithIcons. They then read the icon mapping back from the IconsHandler singleton and the
 * current theme id from ThemeManager.
 */
package com.de.mellavo.launcher

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import backend.push.PushBackend
import com.android.launcher3.icons.IconsHandler
import com.dalravo.milanjovic.pushnotifications.PushPreferences
import com.de.mellavo.launcher.theming.ThemeManager
import de.mellavo.theme_store.ThemeStorage
import de.mellavo.theme_store.details.SetThemeEvent
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LauncherApplicationTest {
    /**
     * By the time this field is set, the application of the current test has already run onCreate
     * once.
     */
    private val application = RuntimeEnvironment.getApplication() as LauncherApplication

    companion object {
        private lateinit var pushBackend: PushBackend

        /** The application starts before each test, so the backend has to be there first. */
        @BeforeClass
        @JvmStatic
        fun startPushBackend() {
            pushBackend = PushBackend(0)
            System.setProperty("push.backend.url", pushBackend.url())
        }

        @AfterClass
        @JvmStatic
        fun stopPushBackend() {
            // Clearing the property after stopping keeps later test classes in the same JVM from
            // reading a url nothing answers.
            pushBackend.stop()
            System.clearProperty("push.backend.url")
        }
    }

    @Test
    fun theStartInjectsTheApplicationAndRegistersTheDeviceForPush() {
        assertNotNull(application.gson)
        assertNotNull(application.preferences)
        assertNotNull(application.activityInjector())
        assertNotNull(IconsHandler.getDontCreate())

        // The token is read before the wait because the same value must appear in the backend's
        // registration and as the stored push user id.
        val token = application.appSettings.pushToken
        // Registration is asynchronous, so the loop runs queued main-looper tasks and sleeps 20 ms
        // per round until registered or 10 s pass. A timeout is reported by the assertions below,
        // not by the loop.
        val deadline = System.currentTimeMillis() + 10_000
        while (!PushPreferences(application).isRegistered && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(pushBackend.isRegistered(token))
        assertEquals(application.packageName, pushBackend.appPackage(token))
        assertEquals(token, PushPreferences(application).userId)
    }

    @Test
    fun aStartIsColdMoreThanAMinuteAfterTheSavedBootTime() {
        // Saving the current elapsed time as the last boot time means the next onCreate sees no
        // time passed, so the start is warm.
        application.getSharedPreferences("de.mellavo.common.general_preferences", Context.MODE_PRIVATE).edit()
            .putLong("pref_last_boot_elapsed_time", SystemClock.elapsedRealtime()).commit()
        application.onCreate()
        assertFalse(application.coldStart)

        // Robolectric's clock moves 61 s, which SystemClock.elapsedRealtime follows, so the saved
        // time is now more than a minute old.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        application.onCreate()
        assertTrue(application.coldStart)
    }

    @Test
    fun aSetThemeEventAppliesTheDefaultABuiltInOrAnExternalTheme() {
        themeWithIcons(12, "settings")
        themeWithIcons(20, "camera")

        // The two theme events differ only in their third flag. Each one loads the single mapping
        // from its own appfilter.xml.
        application.eventBus.post(SetThemeEvent(12, false, true))
        assertEquals(12L, ThemeManager.getThemeId())
        assertEquals(mapOf("ComponentInfo{a/a.Main}" to "settings"), IconsHandler.getDontCreate().iconMapping)

        application.eventBus.post(SetThemeEvent(20, false, false))
        assertEquals(20L, ThemeManager.getThemeId())
        assertEquals(mapOf("ComponentInfo{a/a.Main}" to "camera"), IconsHandler.getDontCreate().iconMapping)

        // Id -1 turns the theme off: the icon mapping is empty, and -1 is saved as the applied
        // theme id.
        application.eventBus.post(SetThemeEvent(-1, false, false))
        assertEquals(-1L, ThemeManager.getThemeId())
        assertTrue(IconsHandler.getDontCreate().iconMapping.isEmpty())
        assertEquals(-1L, application.preferences.getAppliedThemeId())
    }

    @Test
    fun withoutAnIconsHandlerTheEventIsDroppedAndReApplyingReloadsTheTheme() {
        themeWithIcons(12, "settings")
        application.eventBus.post(SetThemeEvent(12, false, true))
        themeWithIcons(12, "phone")
        application.eventBus.post(SetThemeEvent(12, false, true))
        // Posting the same theme again with the second flag false keeps the mapping already loaded
        // from the first file. The next post sets that flag and picks up the rewritten file.
        assertEquals("settings", IconsHandler.getDontCreate().iconMapping.values.single())
        application.eventBus.post(SetThemeEvent(12, true, true))
        assertEquals("phone", IconsHandler.getDontCreate().iconMapping.values.single())

        // Clears the IconsHandler singleton through reflection on its static instance field. With
        // no handler, the next event is dropped and theme 12 stays set.
        IconsHandler::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        application.eventBus.post(SetThemeEvent(20, false, false))
        assertEquals(12L, ThemeManager.getThemeId())
    }

    /**
     * Writes a one-item appfilter.xml into the theme's folder, creating the folder if needed, so
     * any theme id loads with one known mapping to the given drawable.
     */
    private fun themeWithIcons(themeId: Long, drawable: String) {
        File(ThemeStorage.themesDirectory(application), themeId.toString()).apply { mkdirs() }
            .resolve("appfilter.xml")
            .writeText("<resources><item component=\"ComponentInfo{a/a.Main}\" drawable=\"$drawable\"/></resources>")
    }
}
