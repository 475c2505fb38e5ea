// The views of res/layout/fragment_imprint.xml that ImprintFragment (a support DaggerFragment)
// uses, each found by id: what the kotlin-android-extensions plugin would have generated, written
// by hand.
@file:Suppress("PackageDirectoryMismatch")

package kotlinx.android.synthetic.main.fragment_imprint

import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.widget.ImageView
import android.widget.TextView
import de.mellavo.theme_store.R

/**
 * view!! throws before onCreateView has returned a view and after onDestroyView, so these are read
 * only while the fragment has its view.
 */
val Fragment.toolbar: Toolbar
    get() = view!!.findViewById(R.id.toolbar)

val Fragment.infoTextView: TextView
    get() = view!!.findViewById(R.id.infoTextView)

val Fragment.logoImageView: ImageView
    get() = view!!.findViewById(R.id.logoImageView)
