/*
 * Checks that LauncherApplication.openSettings leads to SettingsActivity2, whose SettingsFragment
 * shows the version summary and whose first two list rows open the terms and privacy screens. The
 * intent that openSettings starts is replayed to build the settings activity. Each row's started
 * intent is replayed in the same way to build the target screen and check that it shows a long
 * text.
 */
package de.mellavo.theme_store.settings_screen

import android.widget.ListView
import android.widget.TextView
import de.mellavo.theme_store.settings_screen.data_privacy_screen.DataPrivacyActivity
import de.mellavo.theme_store.settings_screen.therms_and_conditions_screen.ThermsAndConditionsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test
    fun theSettingsShowTheVersionAndOpenTheTermsAndThePrivacyScreens() {
        val application = RuntimeEnvironment.getApplication() as com.de.mellavo.launcher.LauncherApplication
        // A bare Activity serves only as the context that openSettings starts from, so its shadow
        // records the intent.
        val caller = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        application.openSettings(caller)
        val intent = shadowOf(caller).nextStartedActivity
        val activity = Robolectric.buildActivity(SettingsActivity2::class.java, intent).setup().get()
        // The fragment is looked up through the framework fragment manager in
        // android.R.id.content, not through a support manager.
        val fragment = activity.fragmentManager.findFragmentById(android.R.id.content) as SettingsFragment

        assertEquals("Launcher v1.0", fragment.findPreference("pref_version").summary)
        assertTrue(fragment.presenter is SettingsPresenter)

        val list = fragment.view!!.findViewById<ListView>(android.R.id.list)
        for ((position, screen) in listOf(0 to ThermsAndConditionsActivity::class.java, 1 to DataPrivacyActivity::class.java)) {
            // Rows 0 and 1 of the preference ListView are expected to be the terms entry and the
            // privacy entry, in that order.
            shadowOf(list).performItemClick(position)
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(screen.name, opened.component!!.className)
            // The screen's first content child is cast to TextView, and more than 50 characters
            // shows that real text was loaded.
            val text = Robolectric.buildActivity(screen, opened).setup().get().window.decorView
                .findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as TextView
            assertTrue(text.text.length > 50)
        }
    }
}
