/*
 * Shows the imprint screen: a toolbar, HTML text from a string resource and the app logo. The
 * layout is inflated in onCreateView, the toolbar becomes the host's action bar in
 * onActivityCreated, the text and logo are filled in on every onStart, and a screen view is logged
 * on each onResume. These steps use synthetic view lookups, so they only work while the fragment's
 * view exists.
 */
package de.mellavo.theme_store.store.content

import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.firebase.analytics.FirebaseAnalytics
import de.mellavo.theme_store.R
import jovic.milan.other.ImageLoader
import jovic.milan.analytics.FirebaseScreenLogger
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_imprint.*

class ImprintFragment: dagger.android.support.DaggerFragment() {

    companion object {
        private const val TAG = "Imprint"

        fun newInstance(): ImprintFragment {
            return ImprintFragment()
        }
    }

    // DaggerFragment injects this on attach, before onResume reads it.
    @Inject lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_imprint, container, false) // Don't attach to root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupToolbar()
    }

    override fun onStart() {
        super.onStart()
        setupContent()
    }

    override fun onResume() {
        super.onResume()
        FirebaseScreenLogger.logScreenView(firebaseAnalytics, this, TAG)
    }

    // Returns the synthetic toolbar view, so it only works while the view exists.
    fun getToolbar(): Toolbar = toolbar

    private fun setupToolbar() {
        // Throws ClassCastException if the host is not an AppCompatActivity.
        val compatActivity = activity as AppCompatActivity
        compatActivity.setSupportActionBar(toolbar)
        compatActivity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        compatActivity.supportActionBar!!.setDisplayShowTitleEnabled(true)
        toolbar.title = getString(R.string.Imprint)
    }

    private fun setupContent() {
        // API 24 and up take a mode flag; older versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            infoTextView.text =
                    Html.fromHtml(getString(R.string.imprint_txt),
                            Html.FROM_HTML_MODE_COMPACT)
        } else {
            @Suppress("DEPRECATION")
            infoTextView.text = Html.fromHtml(getString(R.string.imprint_txt))
        }

        // Skips the logo when the fragment is not attached.
        if (context != null) {
            ImageLoader.with(context!!.applicationContext)
                .load(R.drawable.butterfly_logo)
                .fitCenter()
                .into(logoImageView)
        }
    }
}
