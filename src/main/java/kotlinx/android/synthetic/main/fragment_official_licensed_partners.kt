// The views of res/layout/fragment_official_licensed_partners.xml that
// OfficialLicensedPartnersFragment (a support DaggerFragment) uses, each found by id: what the
// kotlin-android-extensions plugin would have generated, written by hand.
@file:Suppress("PackageDirectoryMismatch")

package kotlinx.android.synthetic.main.fragment_official_licensed_partners

import android.support.design.widget.AppBarLayout
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import de.mellavo.theme_store.R

/**
 * The same property names exist in the fragment_see_all and fragment_imprint packages; the import
 * decides whose ids are used. view!! throws while the fragment has no view.
 */
val Fragment.toolbar: Toolbar
    get() = view!!.findViewById(R.id.toolbar)

val Fragment.app_bar: AppBarLayout
    get() = view!!.findViewById(R.id.app_bar)

val Fragment.partnersRecyclerView: RecyclerView
    get() = view!!.findViewById(R.id.partnersRecyclerView)

val Fragment.infoText: TextView
    get() = view!!.findViewById(R.id.infoText)

val Fragment.progressBar: ProgressBar
    get() = view!!.findViewById(R.id.progressBar)

val Fragment.progressInfoLayout: LinearLayout
    get() = view!!.findViewById(R.id.progressInfoLayout)
