package de.mellavo

import android.content.Context

/** Implemented by the application: opens the launcher's settings screen. */
interface SettingsOpener {
    /**
     * The implementation decides how the screen is started from the given context.
     */
    fun openSettings(context: Context)
}
