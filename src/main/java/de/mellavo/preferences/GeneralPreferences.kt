package de.mellavo.preferences

import android.content.Context

/**
 * The launcher's own settings on this device: the applied theme and its look, and whether
 * onboarding still has to be shown.
 */
class GeneralPreferences(context: Context) {
    /**
     * All settings share this one private file, so renaming the file or any key below leaves
     * values saved under the old name unread.
     */
    private val prefs = context.getSharedPreferences("de.mellavo.common.general_preferences", Context.MODE_PRIVATE)

    /** The elapsed time since boot saved at the last boot; 0 when none was saved. */
    fun getLastBootElapsedTime(): Long = prefs.getLong("pref_last_boot_elapsed_time", 0L)

    /**
     * Stored as elapsed time since boot, the same clock as the value getLastBootElapsedTime reads.
     */
    fun setThemeAppliedAt(elapsedTime: Long) = prefs.edit().putLong("pref_theme_applied_at", elapsedTime).apply()

    /**
     * -1 means no theme has been applied yet; ThemeCleaner keeps the folder whose id equals this
     * value.
     */
    fun getAppliedThemeId(): Long = prefs.getLong("pref_applied_theme_id", -1L)

    fun setAppliedThemeId(themeId: Long) = prefs.edit().putLong("pref_applied_theme_id", themeId).apply()

    fun setAppLabelTextColor(color: Int) = prefs.edit().putInt("pref_app_label_text_color", color).apply()

    fun setThemeSettings(settings: String?) = prefs.edit().putString("pref_theme_settings", settings).apply()

    fun setThemeName(name: String?) = prefs.edit().putString("pref_theme_name", name).apply()

    /** Whether the store still has its intro slides to show. */
    fun getShowStoreSlides(): Boolean = prefs.getBoolean("pref_show_store_slides", true)

    fun setShowStoreSlides(show: Boolean) = prefs.edit().putBoolean("pref_show_store_slides", show).apply()

    /** Whether onboarding still has to be shown: true until the user has gone through it. */
    fun getShowOnboarding(): Boolean = prefs.getBoolean("pref_show_onboarding", true)

    fun setShowOnboarding(show: Boolean) = prefs.edit().putBoolean("pref_show_onboarding", show).apply()
}
