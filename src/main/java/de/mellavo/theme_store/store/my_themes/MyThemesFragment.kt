/*
 * Shows the user's downloaded themes in a grid that is driven by a view model's LiveData state.
 * Dagger injects the layout manager, adapter factory, spacing decoration and swipe-refresh
 * listener, and onActivityCreated wires the toolbar, then the RecyclerView, then the observers.
 * The order matters because showState casts the RecyclerView's adapter, which setupRecyclerView
 * must set first. Loading is tied to visibility: onStart loads themes and onStop releases them.
 * Pull-to-refresh reaches refreshThemes through the injected listener, scrolling to the last item
 * asks for more, and each ViewState decides which of the progress, content and empty layouts is
 * shown.
 */
package de.mellavo.theme_store.store.my_themes

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.google.firebase.analytics.FirebaseAnalytics

import dagger.android.support.DaggerFragment

import de.mellavo.theme_store.R
import de.mellavo.theme_store.ViewModelFactory
import de.mellavo.theme_store.data.models.LocalStoreItem
import de.mellavo.theme_store.data.models.ThemeState

import javax.inject.Inject

import jovic.milan.analytics.FirebaseScreenLogger
import jovic.milan.lifecycle.ViewState
import jovic.milan.widget.recycler_view.EndlessRecyclerViewScrollListener
import jovic.milan.widget.recycler_view.GridSpacingItemDecoration

class MyThemesFragment : DaggerFragment() {

    /**
     * Nullable because it only lives as long as the fragment's view: it is created in
     * setupRecyclerView and cleared in tearDownRecyclerView.
     */
    private var scrollListener: EndlessRecyclerViewScrollListener? = null

    @Inject
    lateinit var viewModelFactory: ViewModelFactory
    @Inject
    lateinit var layoutManager: GridLayoutManager
    @Inject
    lateinit var firebaseAnalytics: FirebaseAnalytics
    @Inject
    lateinit var onRefreshListener: SwipeRefreshLayout.OnRefreshListener
    @Inject
    lateinit var gridSpacingItemDecoration: GridSpacingItemDecoration
    @Inject
    lateinit var downloadedStoreItemsRecyclerAdapterFactory: MyThemesModule.AdapterFactory

    /**
     * Assigned in initViewModel, which runs from onActivityCreated, so onStart and onStop can rely
     * on it already being set.
     */
    lateinit var viewModel: MyThemesViewModel

    /**
     * Looked up again on every access and null while the fragment has no view, so it is only
     * usable after onCreateView has returned.
     */
    val toolbar: Toolbar?
        get() = view?.findViewById(R.id.toolbar)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_my_themes, container, false)
    }

    /**
     * setupRecyclerView runs before initViewModel because an observer can deliver a Success state
     * right away, and showState expects the adapter to be attached by then.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setupToolbar()
        setupRecyclerView()
        initViewModel()
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so coming back from the background reloads the list; it is paired
        // with releaseThemes in onStop.
        viewModel.loadThemes()
    }

    override fun onResume() {
        super.onResume()

        FirebaseScreenLogger.logScreenView(firebaseAnalytics, this, TITLE)
    }

    override fun onStop() {
        viewModel.releaseThemes()
        super.onStop()
    }

    override fun onDestroyView() {
        // Runs before super.onDestroyView so that view is still non-null for the view!! lookups in
        // tearDownRecyclerView.
        tearDownRecyclerView()
        super.onDestroyView()
    }

    /**
     * Called by the swipe-to-refresh listener. It refreshes the purchased items rather than calling
     * loadThemes.
     */
    fun refreshThemes() {
        viewModel.refreshPurchasedItems()
    }

    /**
     * A null state changes nothing. Every other state sets the visibility of the swipe layout, the
     * empty layout and the progress layout, so exactly one of them ends up visible for the current
     * state.
     */
    private fun showState(state: ViewState?) {
        when (state) {
            null -> {}
            is ViewState.Loading -> {
                view!!.findViewById<TextView>(R.id.infoText).text = getText(R.string.Loading_themes)

                view!!.findViewById<SwipeRefreshLayout>(R.id.themesSwipeRefreshLayout).visibility = View.INVISIBLE
                view!!.findViewById<LinearLayout>(R.id.noContentLayout).visibility = View.INVISIBLE
                view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                view!!.findViewById<TextView>(R.id.infoText).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.progressInfoLayout).visibility = View.VISIBLE
            }
            is ViewState.Error -> {
                // Stops the refresh spinner, since this state may follow a pull-to-refresh.
                view!!.findViewById<SwipeRefreshLayout>(R.id.themesSwipeRefreshLayout).isRefreshing = false
                view!!.findViewById<TextView>(R.id.infoText).text = state.message

                view!!.findViewById<SwipeRefreshLayout>(R.id.themesSwipeRefreshLayout).visibility = View.INVISIBLE
                view!!.findViewById<LinearLayout>(R.id.noContentLayout).visibility = View.INVISIBLE
                view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                view!!.findViewById<TextView>(R.id.infoText).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.progressInfoLayout).visibility = View.VISIBLE
            }
            is ViewState.Success -> {
                view!!.findViewById<SwipeRefreshLayout>(R.id.themesSwipeRefreshLayout).isRefreshing = false

                // The cast is unchecked, so the element types are only checked when the adapter
                // actually reads the pairs.
                @Suppress("UNCHECKED_CAST")
                val items = state.items as List<Pair<ThemeState, LocalStoreItem>>
                // When the list is empty the swipe layout is hidden, which means pull-to-refresh
                // is not available while the no-content layout is showing.
                if (items.isNotEmpty()) {
                    view!!.findViewById<SwipeRefreshLayout>(R.id.themesSwipeRefreshLayout).visibility = View.VISIBLE
                    view!!.findViewById<LinearLayout>(R.id.noContentLayout).visibility = View.INVISIBLE

                    val recyclerView = view!!.findViewById<RecyclerView>(R.id.themesRecyclerView)
                    (recyclerView.adapter as DownloadedStoreItemsRecyclerAdapter).setItems(items)
                } else {
                    view!!.findViewById<SwipeRefreshLayout>(R.id.themesSwipeRefreshLayout).visibility = View.INVISIBLE
                    view!!.findViewById<LinearLayout>(R.id.noContentLayout).visibility = View.VISIBLE
                }

                // The progress layout is hidden in both branches once data has arrived.
                view!!.findViewById<LinearLayout>(R.id.progressInfoLayout).visibility = View.INVISIBLE
            }
        }
    }

    private fun initViewModel() {
        viewModel = ViewModelProviders.of(this, viewModelFactory)
                .get(MyThemesViewModel::class.java)

        // Observing with viewLifecycleOwner removes these observers when the view is destroyed, so
        // recreating the view does not stack duplicate observers. Error messages appear as a long
        // Snackbar on the list, separate from the Error view state.
        viewModel.errors.observe(viewLifecycleOwner, Observer { message ->
            val recyclerView = view!!.findViewById<RecyclerView>(R.id.themesRecyclerView)
            Snackbar.make(recyclerView, message!!, Snackbar.LENGTH_LONG)
                    .show()
        })

        viewModel.state.observe(viewLifecycleOwner, Observer { viewState ->
            showState(viewState)
        })
    }

    private fun setupRecyclerView() {
        val adapter = downloadedStoreItemsRecyclerAdapterFactory.create()

        // onLoadMore asks for more only when the last visible position is the final item. For
        // example, with totalItemCount 30 it calls loadMore when lastVisibleItem is 29, and not at
        // 28.
        scrollListener = object : EndlessRecyclerViewScrollListener(layoutManager, adapter) {
            override fun onLoadMore(
                    page: Int,
                    lastVisibleItem: Int,
                    visibleItemCount: Int,
                    firstVisibleItem: Int,
                    totalItemCount: Int,
                    previousTotal: Int) {
                // If the lastVisibleItem equals the last item
                if (lastVisibleItem == totalItemCount - 1) {
                    viewModel.loadMore()
                }
            }
        }

        // The injected layout manager is kept for the fragment's whole life, which is why
        // tearDownRecyclerView detaches it: a layout manager can be attached to only one
        // RecyclerView when the view is recreated.
        view!!.findViewById<RecyclerView>(R.id.themesRecyclerView).layoutManager = layoutManager
        view!!.findViewById<RecyclerView>(R.id.themesRecyclerView).adapter = adapter
        view!!.findViewById<RecyclerView>(R.id.themesRecyclerView).addOnScrollListener(scrollListener)
        view!!.findViewById<RecyclerView>(R.id.themesRecyclerView).setHasFixedSize(true)
        view!!.findViewById<RecyclerView>(R.id.themesRecyclerView).addItemDecoration(gridSpacingItemDecoration)

        view!!.findViewById<SwipeRefreshLayout>(R.id.themesSwipeRefreshLayout)
                .setColorSchemeResources(
                        android.R.color.holo_blue_bright,
                        android.R.color.holo_green_light,
                        android.R.color.holo_orange_light,
                        android.R.color.holo_red_light)
        // The injected listener is the module's RefreshListener, which logs the refresh and then
        // calls refreshThemes.
        view!!.findViewById<SwipeRefreshLayout>(R.id.themesSwipeRefreshLayout).setOnRefreshListener(onRefreshListener)
    }

    /**
     * Undoes setupRecyclerView by detaching the layout manager, scroll listener and decoration, so
     * the same injected instances can be attached to a new view later.
     */
    private fun tearDownRecyclerView() {
        view!!.findViewById<RecyclerView>(R.id.themesRecyclerView).layoutManager = null
        view!!.findViewById<RecyclerView>(R.id.themesRecyclerView).removeOnScrollListener(scrollListener)
        view!!.findViewById<RecyclerView>(R.id.themesRecyclerView).removeItemDecoration(gridSpacingItemDecoration)

        scrollListener = null
    }

    private fun setupToolbar() {
        // The cast throws if the host activity is not an AppCompatActivity.
        val appCompat = activity as AppCompatActivity

        appCompat.setSupportActionBar(toolbar)
        appCompat.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        appCompat.supportActionBar!!.setDisplayShowTitleEnabled(false)
        appCompat.supportActionBar!!.setTitle(R.string.My_themes)
    }

    companion object {
        /**
         * Used as the screen name for the analytics screen view in onResume, and exposed through
         * title so that RefreshListener can log refreshes under the same name.
         */
        private val TITLE: String = "My Themes"

        fun newInstance(): MyThemesFragment {
            return MyThemesFragment()
        }

        val title: String
            get() = TITLE
    }
}
