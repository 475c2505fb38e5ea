package de.mellavo.theme_store.details

/**
 * Asks the launcher to apply a theme: -1 is the default theme, any other id a built-in or a
 * downloaded one.
 */
data class SetThemeEvent(val themeId: Long, val isReApplying: Boolean, val isBuiltIn: Boolean)
