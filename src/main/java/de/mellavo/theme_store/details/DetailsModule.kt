/*
 * Tells Dagger how to build the details screen's objects from its DetailsActivity and from
 * bindings supplied elsewhere in the graph. providePresenter needs a FirebaseAuthInteractor and an
 * InAppBillingInteractor, which Dagger builds first through provideStore and
 * provideBillingInteractor of this module. None of the providers carries a scope annotation, so
 * each injection point gets a freshly built instance.
 */
package de.mellavo.theme_store.details

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import dagger.Module
import dagger.Provides
import de.mellavo.preferences.CloudBackedPreferences
import de.mellavo.preferences.GeneralPreferences
import de.mellavo.theme_store.ViewModelFactory
import de.mellavo.theme_store.billing.InAppBillingInteractor
import de.mellavo.theme_store.data.StoreRepository
import de.mellavo.theme_store.data.api.ThemeApi
import de.mellavo.theme_store.data.api.ThemeDataSource
import de.mellavo.theme_store.store.FirebaseAuthInteractor
import jovic.milan.other.EventBus

/**
 * Builds the objects that the details screen's scope needs.
 */
@Module
class DetailsModule {

    /**
     * Built from the activity, which serves as the Context that getInstance takes.
     */
    @Provides
    fun provideAnalytics(activity: DetailsActivity): FirebaseAnalytics = FirebaseAnalytics.getInstance(activity)

    /**
     * The return type is inferred as DetailsInteractor, so that is the type Dagger binds; the
     * arguments reach its constructor in the order listed.
     */
    @Provides
    fun providePresenter(activity: DetailsActivity,
                         statisticsApiService: ThemeDataSource,
                         viewModelFactory: ViewModelFactory,
                         themeRepository: StoreRepository,
                         generalPreferences: GeneralPreferences,
                         cloudBackedPreferences: CloudBackedPreferences,
                         firebaseAuth: FirebaseAuth,
                         eventBus: EventBus,
                         billingInteractor: InAppBillingInteractor,
                         firebaseAuthInteractor: FirebaseAuthInteractor) =
            DetailsInteractor(activity, statisticsApiService, viewModelFactory, themeRepository, generalPreferences,
                    cloudBackedPreferences, firebaseAuth, eventBus, billingInteractor, firebaseAuthInteractor)

    /**
     * The activity is passed both as the first and as the last constructor argument; the result
     * feeds providePresenter.
     */
    @Provides
    fun provideStore(activity: DetailsActivity, firebaseAuth: FirebaseAuth, eventBus: EventBus,
                     themeRepository: StoreRepository) =
            FirebaseAuthInteractor(activity, firebaseAuth, eventBus, themeRepository, activity)

    /**
     * Also feeds providePresenter, built from the activity, the API and the auth instance.
     */
    @Provides
    fun provideBillingInteractor(activity: DetailsActivity, themeApi: ThemeApi, firebaseAuth: FirebaseAuth) =
            InAppBillingInteractor(activity, themeApi, firebaseAuth)
}
