/*
 * Shows the official licensed partners screen. onActivityCreated sets up the toolbar and list,
 * then gets the view model and observes it, and onStart asks the view model to load the partners.
 * Each ViewState the view model posts is drawn by switching between a progress/info panel and the
 * app bar with the list, and messages appear as snackbars. The layout manager, item decoration and
 * adapter factory are injected once per fragment. onDestroyView detaches the first two so the next
 * view can attach them again.
 */
package de.mellavo.theme_store.store.official_licensed_partners_screen

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.firebase.analytics.FirebaseAnalytics

import dagger.android.support.DaggerFragment

import de.mellavo.theme_store.R
import de.mellavo.theme_store.ViewModelFactory

import javax.inject.Inject

import jovic.milan.lifecycle.ViewState
import jovic.milan.other.EventBus
import jovic.milan.analytics.FirebaseScreenLogger
import jovic.milan.widget.recycler_view.BaseMultiItemTypeRecyclerAdapter
import jovic.milan.widget.recycler_view.EdgePaddingItemDecoration

import kotlinx.android.synthetic.main.fragment_official_licensed_partners.*

class OfficialLicensedPartnersFragment : DaggerFragment() {

    companion object {
        /**
         * Screen name sent to analytics on each resume; the toolbar text comes from a string
         * resource instead.
         */
        private const val TITLE = "Official Licensed Partners"

        fun newInstance(): OfficialLicensedPartnersFragment {
            return OfficialLicensedPartnersFragment()
        }
    }

    @Inject lateinit var viewModelFactory: ViewModelFactory
    @Inject lateinit var eventBus: EventBus
    @Inject lateinit var firebaseAnalytics: FirebaseAnalytics

    // Builds a new adapter each time setupRecyclerView runs, so every new view gets its own
    // adapter.
    @Inject lateinit var partnersRecyclerAdapterFactory: OfficialLicensedPartnersModule.PartnersRecyclerAdapterFactory
    @Inject lateinit var partnersEdgePaddingItemDecoration: EdgePaddingItemDecoration
    @Inject lateinit var partnersLayoutManager: LinearLayoutManager

    // Returns the synthetic view reference, so it only works while the fragment's view exists.
    fun getToolbar(): Toolbar = toolbar

    // Assigned in observeViewModel during onActivityCreated, which runs before onStart reads it.
    lateinit var viewModel: OfficialLicensedPartnersViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_official_licensed_partners, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupToolbar()
        setupRecyclerView()
        observeViewModel()
    }

    override fun onStart() {
        super.onStart()
        // Called on every start; the view model skips the call while an earlier load is still
        // subscribed.
        viewModel.loadPartners()
    }

    override fun onResume() {
        super.onResume()
        FirebaseScreenLogger.logScreenView(firebaseAnalytics, this, TITLE)
    }

    override fun onDestroyView() {
        teardownRecyclerView()
        super.onDestroyView()
    }

    private fun setupToolbar() {
        toolbar.title = getString(R.string.Official_Licensed_Partners)
        // The host activity must be an AppCompatActivity, or this cast throws.
        val appCompatActivity = activity as AppCompatActivity
        appCompatActivity.setSupportActionBar(toolbar)
        // After setSupportActionBar the support action bar wraps this toolbar, so the non-null
        // assertion holds.
        appCompatActivity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        appCompatActivity.supportActionBar!!.setDisplayShowHomeEnabled(true)
    }

    private fun setupRecyclerView() {
        partnersRecyclerView.layoutManager = partnersLayoutManager
        partnersRecyclerView.adapter = partnersRecyclerAdapterFactory.create()
        partnersRecyclerView.setHasFixedSize(false)
        partnersRecyclerView.addItemDecoration(partnersEdgePaddingItemDecoration)
    }

    private fun teardownRecyclerView() {
        // The same injected layout manager and decoration are attached again when the view is
        // recreated, and a layout manager can belong to only one RecyclerView at a time, so both
        // are detached from the old view here.
        partnersRecyclerView.removeItemDecoration(partnersEdgePaddingItemDecoration)
        partnersRecyclerView.layoutManager = null
    }

    private fun observeViewModel() {
        this.viewModel = ViewModelProviders.of(this, viewModelFactory).get(OfficialLicensedPartnersViewModel::class.java)
        // Observed with the view as owner, so these observers leave with the view that
        // onActivityCreated set up.
        viewModel.messages.observe(viewLifecycleOwner, Observer {
            Snackbar.make(partnersRecyclerView, it!!, Snackbar.LENGTH_LONG).show()
        })
        viewModel.state.observe(viewLifecycleOwner, Observer {
            renderState(it)
        })
    }

    // Hides the list and app bar while loading or after a failure and shows the progress/info
    // panel instead; a null state changes nothing.
    private fun renderState(state: ViewState?) {
        when (state) {
            null -> {}
            is ViewState.Loading -> {
                app_bar.visibility = View.INVISIBLE
                partnersRecyclerView.visibility = View.INVISIBLE
                infoText.text = getText(R.string.Loading_themes)
                progressBar.visibility = View.VISIBLE
                infoText.visibility = View.VISIBLE
                progressInfoLayout.visibility = View.VISIBLE
            }
            is ViewState.Error -> {
                app_bar.visibility = View.INVISIBLE
                partnersRecyclerView.visibility = View.INVISIBLE
                // Shows the error text and keeps the spinner hidden, since no load is running.
                infoText.text = state.message
                infoText.visibility = View.VISIBLE
                progressBar.visibility = View.INVISIBLE
                progressInfoLayout.visibility = View.VISIBLE
            }
            is ViewState.Success -> {
                app_bar.visibility = View.VISIBLE
                partnersRecyclerView.visibility = View.VISIBLE
                progressInfoLayout.visibility = View.INVISIBLE
                // This is the adapter that setupRecyclerView installed from the factory.
                val adapter = partnersRecyclerView.adapter as PartnersRecyclerAdapter
                val items = state.items as ArrayList<BaseMultiItemTypeRecyclerAdapter.BaseModel>
                // Passes the header-plus-partners list built by the view model to the adapter.
                adapter.updateListItems(items, true)
            }
        }
    }
}
