package de.mellavo.theme_store.details

import de.mellavo.theme_store.data.models.ThemeDetails

/** A theme's details changed elsewhere; the details screen showing it takes them. */
data class ThemeUpdateEvent(val id: Long, val details: ThemeDetails)

/** A theme was uninstalled from the launcher; the details screen showing it offers Download again. */
data class ThemeUninstallEvent(val id: Long)
