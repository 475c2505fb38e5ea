/*
 * Shows a paged grid of store items for a category or a partner, chosen by the argument that
 * newInstance stored. onActivityCreated reads the argument and sets up the toolbar, the list and
 * the view model in that order. onStart starts loading and onStop stops it. The view model's
 * LiveData drives renderState, which switches between the list and an info/progress layout.
 * Pull-to-refresh and the endless-scroll listener go back through the view model as reload and
 * loadMore.
 */
package de.mellavo.theme_store.store.see_all

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.firebase.analytics.FirebaseAnalytics
import dagger.android.support.DaggerFragment
import de.mellavo.theme_store.Analytics
import de.mellavo.theme_store.R
import de.mellavo.theme_store.ViewModelFactory
import de.mellavo.theme_store.data.models.LocalCategory
import de.mellavo.theme_store.data.models.LocalStoreItem
import de.mellavo.theme_store.data.models.PartnerStruct
import javax.inject.Inject
import de.mellavo.theme_store.store.start_screen.StoreItemsRecyclerAdapter
import jovic.milan.lifecycle.ViewState
import jovic.milan.analytics.FirebaseScreenLogger
import jovic.milan.widget.recycler_view.EndlessRecyclerViewScrollListener
import jovic.milan.widget.recycler_view.GridSpacingItemDecoration
import kotlinx.android.synthetic.main.fragment_see_all.*

class SeeAllFragment : DaggerFragment() {

    @Inject lateinit var storeItemsRecyclerAdapterFactory: SeeAllFactory.StoreItemsAdapterFactory
    @Inject lateinit var gridSpacingItemDecoration: GridSpacingItemDecoration
    @Inject lateinit var onRefreshListener: SwipeRefreshLayout.OnRefreshListener
    @Inject lateinit var firebaseAnalytics: FirebaseAnalytics
    @Inject lateinit var viewModelFactory: ViewModelFactory
    // The injected layout manager and decoration outlive each view, and a LayoutManager can be
    // attached to only one RecyclerView, so tearDownRecyclerView detaches them before the view
    // goes.
    @Inject lateinit var layoutManager: GridLayoutManager

    // Assigned in setupViewModel during onActivityCreated, which runs before onStart, onStop and
    // reloadContent use it.
    lateinit var viewModel: SeeAllViewModel

    // Nullable so teardown can drop the listener, which captures the adapter and layout manager.
    private var scrollListener: EndlessRecyclerViewScrollListener? = null

    // Each newInstance sets only one of these, and getParcelable yields null for the missing key.
    private var partner: PartnerStruct? = null
    private var category: LocalCategory? = null


    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, state: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_see_all, parent, false)
    }

    override fun onActivityCreated(instanceState: Bundle?) {
        super.onActivityCreated(instanceState)
        // Throws if the fragment was created without an arguments bundle.
        category = arguments!!.getParcelable(ARG_CATEGORY)
        partner = arguments!!.getParcelable(ARG_PARTNER)
        // The toolbar needs category and partner already read, and the list must have its adapter
        // before the observers can deliver a Success state that casts it.
        setupToolbar()
        setupRecyclerView()
        setupViewModel()
    }

    override fun onStart() {
        super.onStart()
        // Loading starts again on every start, paired with stopLoading in onStop; if both values
        // were set, both loads would run.
        category?.let {
            viewModel.loadCategory(it)
        }
        partner?.let {
            viewModel.loadPartner(it)
        }
    }

    override fun onResume() {
        super.onResume()
        // Logged on every resume, so returning to the screen counts as a new view.
        FirebaseScreenLogger.logScreenView(firebaseAnalytics, this, TITLE)
    }

    override fun onStop() {
        // Loading stops before the fragment's own stop handling runs.
        viewModel.stopLoading()
        super.onStop()
    }

    override fun onDestroyView() {
        tearDownRecyclerView()
        super.onDestroyView()
    }

    fun getToolbar(): Toolbar {
        return toolbar
    }

    fun reloadContent() {
        viewModel.reload()
    }

    // A null state changes nothing. With an empty Success for a partner, a message names the
    // partner. An empty Success for a category still takes the else branch and shows an empty
    // list.
    private fun renderState(viewState: ViewState?) {
        when (viewState) {
            null -> {}
            is ViewState.Success -> {
                screenshotsSwipeRefreshLayout.isRefreshing = false
                // Unchecked cast, so the view model must post LocalStoreItem lists.
                val items = viewState.items as List<LocalStoreItem>
                if (items.isEmpty() && partner != null) {
                    infoText.text = getString(R.string.no_themes_from_licensed_partner, partner!!.name)
                    screenshotsSwipeRefreshLayout.visibility = View.INVISIBLE
                    progressBar.visibility = View.INVISIBLE
                    infoText.visibility = View.VISIBLE
                    progressInfoLayout.visibility = View.VISIBLE
                } else {
                    screenshotsSwipeRefreshLayout.visibility = View.VISIBLE
                    progressInfoLayout.visibility = View.INVISIBLE
                    (screenshotsRecyclerView.adapter as StoreItemsRecyclerAdapter).setItems(items)
                }
            }
            is ViewState.Loading -> {
                infoText.text = getText(R.string.Loading_themes)
                screenshotsSwipeRefreshLayout.visibility = View.INVISIBLE
                progressBar.visibility = View.VISIBLE
                infoText.visibility = View.VISIBLE
                progressInfoLayout.visibility = View.VISIBLE
            }
            is ViewState.Error -> {
                // Clears the refresh spinner first, so a failed pull-to-refresh does not keep
                // spinning behind the error text.
                screenshotsSwipeRefreshLayout.isRefreshing = false
                infoText.text = viewState.message
                screenshotsSwipeRefreshLayout.visibility = View.INVISIBLE
                progressBar.visibility = View.INVISIBLE
                infoText.visibility = View.VISIBLE
                progressInfoLayout.visibility = View.VISIBLE
            }
        }
    }


    // Observers bind to viewLifecycleOwner, so they detach with the view rather than with the
    // fragment, and a recreated view gets fresh ones. A null isLoading counts as not refreshing.
    private fun setupViewModel() {
        viewModel = ViewModelProviders.of(this, viewModelFactory).get(SeeAllViewModel::class.java)
        viewModel.isLoading.observe(viewLifecycleOwner, Observer {
            screenshotsSwipeRefreshLayout.isRefreshing = it ?: false
        })
        viewModel.message.observe(viewLifecycleOwner, Observer {
            // Each message shows as a short snackbar anchored on the list.
            Snackbar.make(screenshotsRecyclerView, it!!, Snackbar.LENGTH_SHORT).show()
        })
        viewModel.state.observe(viewLifecycleOwner, Observer {
            renderState(it)
        })
    }

    private fun setupRecyclerView() {
        val adapter = storeItemsRecyclerAdapterFactory.createAdapter()
        scrollListener = object : EndlessRecyclerViewScrollListener(layoutManager, adapter) {
            override fun onLoadMore(page: Int, lastVisibleItem: Int, visibleItemCount: Int, firstVisibleItem: Int, totalItemCount: Int, previousTotal: Int) {
                // Only request the next page once the very last item is reached
                if (lastVisibleItem == totalItemCount - 1) {
                    Analytics.logLoadMore(firebaseAnalytics, getTitle())
                    viewModel.loadMore()
                }
            }
        }

        screenshotsRecyclerView.layoutManager = layoutManager
        screenshotsRecyclerView.adapter = adapter
        screenshotsRecyclerView.addOnScrollListener(scrollListener)
        // Tells RecyclerView that adapter changes do not alter its own size, which saves layout
        // passes.
        screenshotsRecyclerView.setHasFixedSize(true)
        screenshotsRecyclerView.addItemDecoration(gridSpacingItemDecoration)
        // The refresh spinner cycles through these colors.
        screenshotsSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light)
        // The injected listener logs the refresh and calls reloadContent.
        screenshotsSwipeRefreshLayout.setOnRefreshListener(onRefreshListener)
    }

    private fun tearDownRecyclerView() {
        // Detaching the shared layout manager lets it attach to the next view's list.
        screenshotsRecyclerView.layoutManager = null
        screenshotsRecyclerView.removeOnScrollListener(scrollListener)
        screenshotsRecyclerView.removeItemDecoration(gridSpacingItemDecoration)
        scrollListener = null
    }

    private fun setupToolbar() {
        if(category != null) {
            // If both were set, the partner name wins because it is assigned second.
            getToolbar().title = category!!.name
        }
        if(partner != null) {
            getToolbar().title = partner!!.name
        }
        // Assumes the host is an AppCompatActivity; the support action bar is then non-null after
        // setSupportActionBar.
        val hostActivity = activity as AppCompatActivity
        hostActivity.setSupportActionBar(getToolbar())
        hostActivity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        hostActivity.supportActionBar!!.setDisplayShowHomeEnabled(true)
    }

    companion object {
        /**
         * One title shared by screen-view, refresh and load-more logging.
         */
        private val TITLE = "See All"

        /**
         * Bundle keys that newInstance writes and onActivityCreated reads.
         */
        private val ARG_CATEGORY: String = "category"
        private val ARG_PARTNER: String = "partner"

        fun getTitle(): String {
            return TITLE
        }

        fun newInstance(category: LocalCategory): SeeAllFragment {
            val fragment = SeeAllFragment()
            val args = Bundle()
            args.putParcelable(ARG_CATEGORY, category)
            fragment.arguments = args
            return fragment
        }

        fun newInstance(partnerStruct: PartnerStruct): SeeAllFragment {
            val fragment = SeeAllFragment()
            val args = Bundle()
            args.putParcelable(ARG_PARTNER, partnerStruct)
            fragment.arguments = args
            return fragment
        }
    }
}
