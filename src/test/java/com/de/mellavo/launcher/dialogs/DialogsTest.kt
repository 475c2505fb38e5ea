/*
 * Drives two launcher dialogs on a Robolectric activity. SortAppsDialog shows the saved sort
 * order, and a choice both calls its callback and saves the order to appSettings.
 * SetDefaultLauncherDialog starts the home settings only on OK. Both tests check that the buttons
 * they press dismiss the dialog.
 */
package com.de.mellavo.launcher.dialogs

import android.app.Activity
import android.provider.Settings
import android.widget.RadioButton
import com.de.mellavo.launcher.LauncherApplication
import de.butterflyeffected.singlelauncher.playboy.blue.light.R
import de.mellavo.sorting.SortOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * This is the same settings object the dialogs read and write, so a test can set the order
     * before showing a dialog and check it afterwards.
     */
    private val settings = LauncherApplication.getInstance().appSettings

    init {
        // The start has opened onboarding; these tests look at what the dialogs open.
        shadowOf(activity).clearNextStartedActivities()
    }

    @Test
    fun theSortDialogShowsTheSavedOrderAndSavesTheChosenOne() {
        // The order is saved before the dialog is built, so the checked radio button can only come
        // from settings.
        settings.sortOrder = SortOrder.INSTALLATION_DATE
        val chosen = mutableListOf<SortOrder>()
        val dialog = SortAppsDialog(activity) { chosen.add(it) }.apply { show() }
        assertTrue(dialog.findViewById<RadioButton>(R.id.installRadioButton).isChecked)

        dialog.findViewById<RadioButton>(R.id.abcRadioButton).performClick()
        assertEquals(listOf(SortOrder.ALPHABETICALLY), chosen)
        assertEquals(SortOrder.ALPHABETICALLY, settings.sortOrder)
        assertFalse(dialog.isShowing)

        // A new dialog shows the order saved by the last click. Cancelling it adds nothing to
        // chosen and leaves the saved order unchanged.
        val again = SortAppsDialog(activity) { chosen.add(it) }.apply { show() }
        assertTrue(again.findViewById<RadioButton>(R.id.abcRadioButton).isChecked)
        again.findViewById<android.view.View>(R.id.cancelButton).performClick()
        assertFalse(again.isShowing)
        assertEquals(1, chosen.size)
        assertEquals(SortOrder.ALPHABETICALLY, settings.sortOrder)
    }

    @Test
    fun theSetDefaultDialogOpensTheHomeSettingsOnlyOnOk() {
        val cancelled = SetDefaultLauncherDialog(activity).apply { show() }
        cancelled.findViewById<android.view.View>(R.id.cancelButton).performClick()
        assertFalse(cancelled.isShowing)
        // Null proves that cancel started no activity. This holds only because the init block
        // cleared the onboarding start.
        assertNull(shadowOf(activity).nextStartedActivity)

        val dialog = SetDefaultLauncherDialog(activity).apply { show() }
        dialog.findViewById<android.view.View>(R.id.okButton).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
