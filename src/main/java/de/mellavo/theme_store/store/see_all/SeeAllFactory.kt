/*
 * Builds the objects that the see-all screen needs from a SeeAllFragment, such as analytics, an
 * inflater, a two-column grid layout manager, spacing, a refresh listener and an adapter factory.
 * The nested StoreItemsAdapterFactory holds one inflater and one analytics instance, and creates
 * adapters that share them. The refresh listener ties pull-to-refresh back into the fragment's
 * reload path.
 */
package de.mellavo.theme_store.store.see_all

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import com.google.firebase.analytics.FirebaseAnalytics
import de.mellavo.theme_store.R
import de.mellavo.theme_store.store.start_screen.StoreItemsRecyclerAdapter
import jovic.milan.analytics.FirebaseScreenLogger
import jovic.milan.widget.recycler_view.GridSpacingItemDecoration

class SeeAllFactory {
    fun provideFirebaseAnalytics(fragment: SeeAllFragment): FirebaseAnalytics {
        // Unlike the other providers, this one fails fast with NullPointerException when the
        // fragment has no context.
        val context: Context = fragment.context ?: throw NullPointerException("Context can't be null!")
        return FirebaseAnalytics.getInstance(context)
    }

    fun provideLayoutInflater(fragment: SeeAllFragment): LayoutInflater {
        return LayoutInflater.from(fragment.context)
    }

    fun createLayoutManager(fragment: SeeAllFragment): GridLayoutManager {
        // Two columns laid out top to bottom, not reversed.
        return GridLayoutManager(fragment.context, 2, GridLayoutManager.VERTICAL, false)
    }

    fun createAdapterFactory(layoutInflater: LayoutInflater, firebaseAnalytics: FirebaseAnalytics): StoreItemsAdapterFactory {
        return StoreItemsAdapterFactory(layoutInflater, firebaseAnalytics)
    }

    fun createRefreshListener(fragment: SeeAllFragment, firebaseAnalytics: FirebaseAnalytics): SwipeRefreshLayout.OnRefreshListener {
        return SeeAllRefreshListener(firebaseAnalytics, fragment)
    }

    fun createItemDecoration(seeAllFragment: SeeAllFragment, gridLayoutManager: GridLayoutManager): GridSpacingItemDecoration {
        // Both sizes are read in pixels, so the decoration gets device-adjusted values, with inner
        // spacing and edge spacing kept separate.
        val defaultPadding = seeAllFragment.resources.getDimensionPixelSize(R.dimen.see_all_themes_list_padding)
        val edgePadding = seeAllFragment.resources.getDimensionPixelSize(R.dimen.see_all_themes_list_edge_padding)
        return GridSpacingItemDecoration(gridLayoutManager, defaultPadding, edgePadding)
    }

    /**
     * Pull-to-refresh first logs the refresh under the fragment's static title, then asks that
     * same fragment to reload its content through its view model.
     */
    class SeeAllRefreshListener(private val firebaseAnalytics: FirebaseAnalytics, private val fragment: SeeAllFragment) : SwipeRefreshLayout.OnRefreshListener {
        override fun onRefresh() {
            FirebaseScreenLogger.logRefresh(firebaseAnalytics, SeeAllFragment.getTitle())
            fragment.reloadContent()
        }
    }

    class StoreItemsAdapterFactory(private val layoutInflater: LayoutInflater, private val firebaseAnalytics: FirebaseAnalytics) {
        /**
         * Every call returns a new adapter, so a recreated view does not reuse the adapter of a
         * destroyed one.
         */
        fun createAdapter(): StoreItemsRecyclerAdapter {
            return StoreItemsRecyclerAdapter(layoutInflater, firebaseAnalytics)
        }

    }
}
