package de.mellavo.theme_store.details

import de.mellavo.theme_store.data.models.LocalStoreItem
import de.mellavo.theme_store.data.models.ThemeDetails
import de.mellavo.theme_store.data.models.ThemeState

/**
 * What the details screen shows; the view model changes it in place and posts it again.
 */
class DetailsUiState(var themeDetails: ThemeDetails? = null,
                     var themeState: ThemeState? = null,
                     var similarThemes: List<LocalStoreItem>? = null,
                     var progress: Int = 0,
                     var isDownloading: Boolean = false,
                     var applyingTheme: Boolean = false) {

    /** While busy, as while a purchase is being recorded, the action button gives way to a spinner. */
    fun setBusy(busy: Boolean) {
        // Shares isDownloading with downloads, so setBusy(false) also clears that flag.
        isDownloading = busy
    }
}
