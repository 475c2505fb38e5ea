/*
 * Dagger module that builds the partners screen's dependencies from the fragment being injected.
 * It provides an inflater and an analytics instance from the fragment's context, a vertical layout
 * manager, and a padding decoration for the list's vertical edges. It also provides a factory that
 * turns the inflater, event bus and analytics into adapters. Every provider that reads the context
 * needs the fragment to be attached when injection runs.
 */
package de.mellavo.theme_store.store.official_licensed_partners_screen

import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater

import com.google.firebase.analytics.FirebaseAnalytics

import dagger.Module
import dagger.Provides

import de.mellavo.theme_store.R

import jovic.milan.other.EventBus
import jovic.milan.widget.recycler_view.EdgePaddingItemDecoration
import jovic.milan.widget.recycler_view.PaddingEdges
import jovic.milan.widget.recycler_view.ScrollingEnableableLinearLayoutManager

@Module
@Suppress("unused")
class OfficialLicensedPartnersModule {

    @Provides fun provideLayoutInflater(fragment: OfficialLicensedPartnersFragment): LayoutInflater {
        return LayoutInflater.from(fragment.context)
    }

    @Provides fun provideFirebaseAnalytics(fragment: OfficialLicensedPartnersFragment): FirebaseAnalytics {
        // Fails with an explicit message if the fragment has no context.
        return FirebaseAnalytics.getInstance(fragment.context ?: throw NullPointerException("Context can't be null!"))
    }

    @Provides fun providePartnersRecyclerAdapterFactory(inflater: LayoutInflater, eventBus: EventBus, firebaseAnalytics: FirebaseAnalytics): PartnersRecyclerAdapterFactory {
        return PartnersRecyclerAdapterFactory(inflater, eventBus, firebaseAnalytics)
    }

    @Provides
    fun provideLinearLayoutManager(fragment: OfficialLicensedPartnersFragment): LinearLayoutManager {
        val context = fragment.context!!
        return ScrollingEnableableLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
    }

    @Provides
    fun provideEdgePaddingItemDecoration(fragment: OfficialLicensedPartnersFragment): EdgePaddingItemDecoration {
        // The padding size is read in pixels from a dimension resource and applied to the edges
        // that PaddingEdges.vertical selects.
        return EdgePaddingItemDecoration(fragment.resources.getDimensionPixelSize(R.dimen.licensed_partners_list_vertical_edge_margin), PaddingEdges.vertical())
    }

    class PartnersRecyclerAdapterFactory(
        private val inflater: LayoutInflater,
        private val eventBus: EventBus,
        private val firebaseAnalytics: FirebaseAnalytics
    ) {

        /**
         * Returns a new adapter on each call, and all of them share the same inflater, event bus
         * and analytics.
         */
        fun create(): PartnersRecyclerAdapter {
            return PartnersRecyclerAdapter(
                inflater,
                eventBus,
                firebaseAnalytics
            )
        }
    }
}
