/*
 * ViewModel for the store screen that forwards theme cleanup to ThemeCleaner, passing the context,
 * general preferences and store repository it was built with.
 */
package de.mellavo.theme_store.store

import android.arch.lifecycle.ViewModel
import android.content.Context
import de.mellavo.preferences.GeneralPreferences
import de.mellavo.theme_store.ThemeCleaner
import de.mellavo.theme_store.data.StoreRepository

class StoreViewModel(private val appContext: Context,
                     private val generalPreferences: GeneralPreferences,
                     private val themeRepository: StoreRepository
): ViewModel() {

    fun cleanThemes() {
        ThemeCleaner.clean(appContext, generalPreferences, themeRepository)
    }
}
