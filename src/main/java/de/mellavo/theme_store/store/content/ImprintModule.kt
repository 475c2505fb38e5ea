/*
 * Supplies FirebaseAnalytics from the imprint fragment's context.
 */
package de.mellavo.theme_store.store.content

import com.google.firebase.analytics.FirebaseAnalytics
import dagger.Module
import dagger.Provides

@Module
class ImprintModule {

    @Provides
    fun provideFirebaseAnalytics(fragment: ImprintFragment): FirebaseAnalytics {
        val context = fragment.context
        if (context != null) {
            return FirebaseAnalytics.getInstance(context)
        } else {
            // Providing before the fragment is attached fails here rather than later.
            throw NullPointerException("Context can't be null!")
        }
    }

}
