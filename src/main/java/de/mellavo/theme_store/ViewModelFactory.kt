/*
 * Builds the store screens' view models from one set of dependencies supplied at construction, so
 * ViewModelProvider can create them with constructor arguments. Each request is checked against
 * the known view model classes in turn, and the first match is constructed.
 */
package de.mellavo.theme_store

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.content.Context
import de.mellavo.preferences.CloudBackedPreferences
import de.mellavo.preferences.GeneralPreferences
import de.mellavo.theme_store.data.StoreRepository
import de.mellavo.theme_store.details.DetailsViewModel
import de.mellavo.theme_store.store.StoreViewModel
import de.mellavo.theme_store.store.my_themes.MyThemesViewModel
import de.mellavo.theme_store.store.official_licensed_partners_screen.OfficialLicensedPartnersViewModel
import de.mellavo.theme_store.store.see_all.SeeAllViewModel
import de.mellavo.theme_store.store.start_screen.StartViewModel
import jovic.milan.other.EventBus

class ViewModelFactory(
    private val appContext: Context,
    private val eventBus: EventBus,
    private val generalPreferences: GeneralPreferences,
    private val cloudBackedPreferences: CloudBackedPreferences,
    private val themeRepository: StoreRepository
) : ViewModelProvider.Factory {
    /**
     * Branches are tried top to bottom. isAssignableFrom is true when modelClass is the listed
     * class or one of its supertypes, so a request for ViewModel itself would be answered by the
     * first branch with a StoreViewModel. The cast to T is unchecked.
     */
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        return when {

            modelClass.isAssignableFrom(StoreViewModel::class.java) ->
                StoreViewModel(appContext, generalPreferences, themeRepository) as T

            modelClass.isAssignableFrom(StartViewModel::class.java) ->
                StartViewModel(themeRepository) as T

            modelClass.isAssignableFrom(SeeAllViewModel::class.java) ->
                SeeAllViewModel(themeRepository) as T

            // Only this view model receives the event bus and the cloud-backed preferences.
            modelClass.isAssignableFrom(DetailsViewModel::class.java) ->
                DetailsViewModel(appContext, eventBus, themeRepository, generalPreferences, cloudBackedPreferences) as T

            modelClass.isAssignableFrom(MyThemesViewModel::class.java) ->
                MyThemesViewModel(themeRepository) as T

            modelClass.isAssignableFrom(OfficialLicensedPartnersViewModel::class.java) ->
                OfficialLicensedPartnersViewModel(themeRepository) as T

            else -> throw IllegalArgumentException("Unknown class name!")

        }
    }
}
