/*
 * Presenter that only keeps references to the settings fragment and the store repository.
 */
package de.mellavo.theme_store.settings_screen

import de.mellavo.theme_store.data.StoreRepository

class SettingsPresenter(private val fragment: SettingsFragment, private val themeRepository: StoreRepository)
