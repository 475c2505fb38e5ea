/*
 * Dagger module that gives the store screen its dependencies, each built from the injected
 * StoreActivity: the slides adapter, the holder, the auth interactor and an analytics instance.
 */
package de.mellavo.theme_store.store

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import dagger.Module
import dagger.Provides
import de.mellavo.theme_store.R
import de.mellavo.theme_store.data.StoreRepository
import jovic.milan.other.EventBus

@Module
class StoreModule {

    /**
     * Slides appear in list order, one per layout.
     */
    @Provides
    fun provideStoreSlidesAdapter(context: StoreActivity, eventBus: EventBus): StoreSlidesAdapter {
        val items = listOf(
                StoreSlidesAdapter.Item(R.layout.bottom_sheet_store_slide_0),
                StoreSlidesAdapter.Item(R.layout.bottom_sheet_store_slide_1),
                StoreSlidesAdapter.Item(R.layout.bottom_sheet_store_slide_2))
        return StoreSlidesAdapter(context, items, eventBus)
    }

    @Provides
    fun provideStoreActivityHolder(context: StoreActivity) = StoreActivityHolder(context)

    /**
     * The activity fills both the activity slot and the listener slot, so StoreActivity must
     * implement AuthStateListener for this to compile.
     */
    @Provides
    fun provideAuthInteractor(context: StoreActivity,
                              firebaseAuth: FirebaseAuth,
                              eventBus: EventBus,
                              themeRepository: StoreRepository)
    : FirebaseAuthInteractor {
        // The activity is also passed as the listener.
        return FirebaseAuthInteractor(context,
                firebaseAuth,
                eventBus,
                themeRepository,
                context)
    }

    /**
     * Gets the analytics instance for the activity's context.
     */
    @Provides
    fun provideFirebaseAnalytics(activity: StoreActivity): FirebaseAnalytics {
        return FirebaseAnalytics.getInstance(activity)
    }
}
