package de.mellavo.theme_store

import android.os.Looper
import backend.theme.ThemeBackend
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.robolectric.Shadows.shadowOf

/** Lets the io threads and the main looper work, up to 10 s, until the condition holds. */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        // Fails the test after 10 s instead of looping forever.
        assertTrue("waited 10 s", System.currentTimeMillis() < deadline)
        // Runs the main looper's posted tasks; the sleep gives io threads time to finish.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Tests that a theme backend replacement serves for the whole class, the theme.backend.url setting pointed at it. */
abstract class ThemeBackendTest {
    companion object {
        /**
         * Shared by every test of the subclass, started once before the first and stopped after
         * the last.
         */
        lateinit var backend: ThemeBackend

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            backend = ThemeBackend(0)
            System.setProperty("theme.backend.url", backend.url())
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() {
            backend.stop()
            System.clearProperty("theme.backend.url")
        }
    }
}
