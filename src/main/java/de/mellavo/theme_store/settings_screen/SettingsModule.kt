/*
 * Dagger module for SettingsFragment: it builds the presenter from the fragment and the store
 * repository, and gets FirebaseAnalytics from the fragment's context.
 */
package de.mellavo.theme_store.settings_screen

import com.google.firebase.analytics.FirebaseAnalytics
import dagger.Module
import dagger.Provides
import de.mellavo.theme_store.data.StoreRepository

@Module
class SettingsModule {

    //presenters
    @Provides
    fun providePresenter(fragment: SettingsFragment, themeRepository: StoreRepository): SettingsPresenter {
        return SettingsPresenter(fragment, themeRepository)
    }


    //other
    @Provides
    fun provideAnalytics(fragment: SettingsFragment): FirebaseAnalytics {
        // Throws when the fragment has no context yet.
        return FirebaseAnalytics.getInstance(fragment.context ?: throw NullPointerException("Context can't be null!"))
    }
}
