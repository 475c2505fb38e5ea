/*
 * Dagger module that builds the fragment's collaborators, most of them from the injected
 * MyThemesFragment itself, such as its context and resources. None of the providers is scoped, so
 * each injection point gets a fresh instance; for example, the spacing decoration receives its own
 * GridLayoutManager with the same settings as the fragment's. RefreshListener holds the fragment
 * and sends each pull-to-refresh through analytics logging to refreshThemes. AdapterFactory lets
 * the fragment build a new adapter each time its view is set up.
 */
package de.mellavo.theme_store.store.my_themes

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater

import com.google.firebase.analytics.FirebaseAnalytics

import dagger.Module
import dagger.Provides

import de.mellavo.theme_store.R

import jovic.milan.analytics.FirebaseScreenLogger
import jovic.milan.widget.recycler_view.GridSpacingItemDecoration

@Module
class MyThemesModule {

    @Provides
    fun provideItemDecoration(fragment: MyThemesFragment,
                              gridLayoutManager: GridLayoutManager): GridSpacingItemDecoration {
        // Both spacings are read from dimension resources as pixel sizes: the first is the gap
        // between items and the second is the padding at the grid's edges.
        return GridSpacingItemDecoration(
                gridLayoutManager,
                fragment.resources.getDimensionPixelSize(R.dimen.item_downloaded_theme_list_padding),
                fragment.resources.getDimensionPixelSize(R.dimen.item_downloaded_theme_list_edge_padding))
    }

    @Provides
    fun provideRefreshListener(fragment: MyThemesFragment,
                               firebaseAnalytics: FirebaseAnalytics): SwipeRefreshLayout.OnRefreshListener {
        return RefreshListener(firebaseAnalytics, fragment)
    }

    @Provides
    fun provideAdapterFactory(layoutInflater: LayoutInflater,
                              firebaseAnalytics: FirebaseAnalytics): AdapterFactory {
        return AdapterFactory(layoutInflater, firebaseAnalytics)
    }

    @Provides
    fun provideLayoutManager(fragment: MyThemesFragment): GridLayoutManager {
        // Three columns, vertical scrolling, not reversed.
        return GridLayoutManager(fragment.context, 3, LinearLayoutManager.VERTICAL, false)
    }

    @Provides
    fun provideLayoutInflater(fragment: MyThemesFragment): LayoutInflater {
        return LayoutInflater.from(fragment.context)
    }

    @Provides
    fun provideFirebaseAnalytics(fragment: MyThemesFragment): FirebaseAnalytics {
        // The context is null while the fragment is detached, and in that case this throws with a
        // message instead of passing null on.
        return FirebaseAnalytics.getInstance(fragment.context
                ?: throw NullPointerException("Context can't be null!"))
    }

    class RefreshListener(private val analytics: FirebaseAnalytics,
                          private val fragment: MyThemesFragment)
        : SwipeRefreshLayout.OnRefreshListener {

        override fun onRefresh() {
            // The refresh is logged before refreshThemes is called.
            FirebaseScreenLogger.logRefresh(analytics, MyThemesFragment.title)
            fragment.refreshThemes()
        }
    }

    class AdapterFactory(
            private val layoutInflater: LayoutInflater,
            private val firebaseAnalytics: FirebaseAnalytics) {

        fun create(): DownloadedStoreItemsRecyclerAdapter {
            return DownloadedStoreItemsRecyclerAdapter(layoutInflater, firebaseAnalytics)
        }
    }
}
