// The views of res/layout/fragment_see_all.xml that SeeAllFragment (a support DaggerFragment) uses,
// each found by id: what the kotlin-android-extensions plugin would have generated, written by
// hand.
@file:Suppress("PackageDirectoryMismatch")

package kotlinx.android.synthetic.main.fragment_see_all

import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import de.mellavo.theme_store.R

/**
 * Names shared with fragment_official_licensed_partners resolve by import, so a file importing
 * both packages meets ambiguous names. view!! throws outside the fragment's view lifetime.
 */
val Fragment.toolbar: Toolbar
    get() = view!!.findViewById(R.id.toolbar)

val Fragment.screenshotsSwipeRefreshLayout: SwipeRefreshLayout
    get() = view!!.findViewById(R.id.screenshotsSwipeRefreshLayout)

val Fragment.screenshotsRecyclerView: RecyclerView
    get() = view!!.findViewById(R.id.screenshotsRecyclerView)

val Fragment.infoText: TextView
    get() = view!!.findViewById(R.id.infoText)

val Fragment.progressBar: ProgressBar
    get() = view!!.findViewById(R.id.progressBar)

val Fragment.progressInfoLayout: LinearLayout
    get() = view!!.findViewById(R.id.progressInfoLayout)
