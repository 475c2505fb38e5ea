/*
 * Sets up the store's start screen once the activity exists: a toolbar with an up button, the list
 * with its injected layout manager and adapter, and pull-to-refresh. It then observes the view
 * model's state. Loading shows the refresh spinner, Success replaces the list's items, and Error
 * shows a toast. The view model outlives the view, so the home is requested only while its state
 * is still the initial Loading, and a view recreated over a loaded model reuses its items.
 */
package de.mellavo.theme_store.store.start_screen

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.google.firebase.analytics.FirebaseAnalytics
import dagger.android.support.DaggerFragment
import de.mellavo.theme_store.R
import de.mellavo.theme_store.ViewModelFactory
import jovic.milan.analytics.FirebaseScreenLogger
import jovic.milan.lifecycle.ViewState
import javax.inject.Inject

/**
 * The store's start screen: the featured themes, the banners and a row per category; pulling
 * down loads everything again.
 */
class StartScreenFragment : DaggerFragment() {

    object Screen {
        fun screenName() = "Store Home"
    }

    @Inject lateinit var firebaseAnalytics: FirebaseAnalytics
    @Inject lateinit var adapterDependencies: StartScreenModule.AdapterDependencies
    @Inject lateinit var layoutManager: LinearLayoutManager
    @Inject lateinit var onRefreshListener: SwipeRefreshLayout.OnRefreshListener
    @Inject lateinit var viewModelFactory: ViewModelFactory

    lateinit var viewModel: StartViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_start_screen, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The cast throws unless the host is an AppCompatActivity; view!! holds because
        // onCreateView always returns a view.
        val activity = activity as AppCompatActivity
        activity.setSupportActionBar(view!!.findViewById<Toolbar>(R.id.toolbar))
        activity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        val adapter = adapterDependencies.createAdapter()
        view!!.findViewById<RecyclerView>(R.id.startRecyclerView).also {
            it.layoutManager = layoutManager
            it.adapter = adapter
        }
        val refreshLayout = view!!.findViewById<SwipeRefreshLayout>(R.id.startSwipeRefreshLayout)
        refreshLayout.setOnRefreshListener(onRefreshListener)
        // Scoped to this fragment, so the same instance and its state come back after a
        // configuration change.
        viewModel = ViewModelProviders.of(this, viewModelFactory)[StartViewModel::class.java]
        // Tied to the view's lifecycle, so the observer goes away in onDestroyView and a new view
        // doesn't add a second one.
        viewModel.state.observe(viewLifecycleOwner, Observer {
            // Both Success and Error end the spinner, because neither is Loading.
            refreshLayout.isRefreshing = it is ViewState.Loading
            when (it) {
                is ViewState.Success -> adapter.setItems(it.items)
                is ViewState.Error -> Toast.makeText(context, it.message, Toast.LENGTH_LONG).show()
                else -> {}
            }
        })
        if (viewModel.state.value is ViewState.Loading) viewModel.loadHome()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back to the screen logs a new view.
        FirebaseScreenLogger.logScreenView(firebaseAnalytics, this, Screen.screenName())
    }

    override fun onDestroyView() {
        // The injected layout manager can serve one RecyclerView only, so it leaves with the view.
        view?.findViewById<RecyclerView>(R.id.startRecyclerView)?.layoutManager = null
        super.onDestroyView()
    }

    /**
     * viewModel is lateinit: calling this before onActivityCreated throws.
     */
    fun reload() = viewModel.reload()
}
