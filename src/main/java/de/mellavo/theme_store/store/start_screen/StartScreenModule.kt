/*
 * Builds the start screen's collaborators from a StartScreenFragment: the analytics instance, a
 * layout inflater, a recycled view pool, a vertical layout manager and a swipe-refresh listener.
 * AdapterDependencies holds the inflater, pool, event bus and analytics together, so the adapter
 * can be created later from them. Several providers need the fragment's context and throw when it
 * is null, so they must run while the fragment is attached.
 */
package de.mellavo.theme_store.store.start_screen

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater

import com.google.firebase.analytics.FirebaseAnalytics

import jovic.milan.analytics.FirebaseScreenLogger
import jovic.milan.other.EventBus
import jovic.milan.widget.recycler_view.ScrollingEnableableLinearLayoutManager

class StartScreenModule {

	/**
	 * Throws a NullPointerException with an explicit message when the fragment has no context, for
	 * example before it is attached.
	 */
	fun provideFirebaseAnalytics(fragment: StartScreenFragment)
		: FirebaseAnalytics =
		FirebaseAnalytics.getInstance( fragment.context ?: throw NullPointerException( "Context can't be null!" ) )

	fun createLayoutInflater( fragment: StartScreenFragment ): LayoutInflater =
		LayoutInflater.from( fragment.context )

	fun createRecycledViewPool() = RecyclerView.RecycledViewPool()

	fun createAdapterDependencies(
		layoutInflater: LayoutInflater, recycledViewPool: RecyclerView.RecycledViewPool,
		eventBus: EventBus, firebaseAnalytics: FirebaseAnalytics
	) =
		AdapterDependencies( layoutInflater, recycledViewPool, eventBus, firebaseAnalytics )

	/**
	 * Each createAdapter call builds a new StartScreenAdapter, and every adapter built this way
	 * shares the same inflater, view pool, event bus and analytics instances.
	 */
	class AdapterDependencies(
		private val layoutInflater: LayoutInflater,
		private val recycledViewPool: RecyclerView.RecycledViewPool,
		private val eventBus: EventBus,
		private val firebaseAnalytics: FirebaseAnalytics
	) {

		fun createAdapter() =
			StartScreenAdapter( layoutInflater, recycledViewPool, eventBus, firebaseAnalytics )
	}

	/**
	 * The layout is vertical and not reversed; the !! means a detached fragment throws here.
	 */
	fun createLayoutManager(
		fragment: StartScreenFragment
	): LinearLayoutManager =
		ScrollingEnableableLinearLayoutManager( fragment.context!!, LinearLayoutManager.VERTICAL, false )

	fun createRefreshListener(
		fragment: StartScreenFragment, firebaseAnalytics: FirebaseAnalytics
	): SwipeRefreshLayout.OnRefreshListener =
		RefreshListener( firebaseAnalytics, fragment )

	/**
	 * Holds the fragment itself, so every swipe reloads that same fragment instance.
	 */
	private class RefreshListener(
		private val analytics: FirebaseAnalytics,
		private val fragment: StartScreenFragment
	) : SwipeRefreshLayout.OnRefreshListener {

		override fun onRefresh() {
			// The refresh is logged before the start screen is reloaded.
			FirebaseScreenLogger.logRefresh( analytics, StartScreenFragment.Screen.screenName() )
			fragment.reload()
		}
	}
}
