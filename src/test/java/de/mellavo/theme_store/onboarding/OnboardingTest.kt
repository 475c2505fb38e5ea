/*
 * Drives OnboardingActivity under Robolectric with the real LauncherApplication, checking which
 * slide its ViewPager shows, which system settings screens it starts and the show-onboarding
 * preference it keeps. The application queues an onboarding intent at start until a slide-one
 * button has finished the activity. open clears those queued intents so that later reads see only
 * the ones the slides start. Slide changes and intents can come after a delay, so the tests poll
 * with waitFor or advance the main looper.
 */
package de.mellavo.theme_store.onboarding

import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.support.v4.view.ViewPager
import android.view.MotionEvent
import com.de.mellavo.launcher.LauncherApplication
import de.mellavo.theme_store.R
import de.mellavo.theme_store.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    /**
     * Intents started from the slides are recorded on the application's shadow, so the tests read
     * them there and not on the activity.
     */
    private val application = RuntimeEnvironment.getApplication() as LauncherApplication

    @Test
    fun theStartShowsOnboardingUntilItHasBeenFinished() {
        // Creating the application has already queued an onboarding intent because the preference
        // still asks for it.
        assertEquals(OnboardingActivity::class.java.name, shadowOf(application).nextStartedActivity.component!!.className)

        val onboarding = open()
        tap(onboarding, R.id.slide1NegativeButton)
        waitFor { onboarding.isFinishing }
        // Running onCreate again repeats the start check; once onboarding has finished, no intent
        // is queued.
        application.onCreate()
        assertNull(shadowOf(application).nextStartedActivity)
    }

    @Test
    fun slideZeroSkipsOrAllowsNotificationAccessAndMovesOn() {
        val skipped = open()
        tap(skipped, R.id.slide0NegativeButton)
        waitFor { pager(skipped).currentItem == 1 }

        val allowed = open()
        tap(allowed, R.id.slide0PositiveButton)
        // Allowing access opens the notification listener settings, while the pager stays on slide
        // 0 until 1500 ms of looper time have passed.
        waitFor { shadowOf(application).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(application).nextStartedActivity.action)
        assertEquals(0, pager(allowed).currentItem)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(1, pager(allowed).currentItem)
    }

    @Test
    fun slideOneEndsOnboardingAndSetDefaultOpensTheHomeSettings() {
        val onboarding = open()
        tap(onboarding, R.id.slide1PositiveButton)
        waitFor { onboarding.isFinishing }
        // The slide-one positive button clears the preference and then opens the system home
        // settings.
        assertFalse(application.preferences.getShowOnboarding())
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(application).nextStartedActivity.action)
    }

    @Test
    fun swipingDoesNotChangeSlides() {
        val pager = pager(open())
        val start = SystemClock.uptimeMillis()
        // A leftward drag from x 300 to x 20 at y 100 over 150 ms would turn an ordinary pager;
        // here the pager must stay on slide 0 and leave the preference set.
        for ((time, action, x) in listOf(Triple(0, MotionEvent.ACTION_DOWN, 300f), Triple(50, MotionEvent.ACTION_MOVE, 200f),
                Triple(100, MotionEvent.ACTION_MOVE, 50f), Triple(150, MotionEvent.ACTION_UP, 20f))) {
            pager.dispatchTouchEvent(MotionEvent.obtain(start, start + time, action, x, 100f, 0))
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(0, pager.currentItem)
        assertTrue(application.preferences.getShowOnboarding())
    }

    private fun open(): OnboardingActivity {
        // Drops intents left over from application start or earlier opens, so every intent read
        // afterwards comes from this activity.
        shadowOf(application).clearNextStartedActivities()
        return Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
    }

    private fun pager(activity: OnboardingActivity) = activity.findViewById<ViewPager>(R.id.slidesViewPager)

    /** Taps a slide's button; the event goes out once its press animation has run. */
    private fun tap(activity: OnboardingActivity, id: Int) {
        activity.findViewById<android.view.View>(id).performClick()
    }
}
