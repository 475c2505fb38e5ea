// The views of res/layout/activity_fullscreen.xml that FullscreenActivity uses, each found by
// id: what the kotlin-android-extensions plugin would have generated, written by hand.
@file:Suppress("PackageDirectoryMismatch")

package kotlinx.android.synthetic.main.activity_fullscreen

import android.app.Activity
import com.github.piasy.biv.view.BigImageView
import de.mellavo.theme_store.R

/**
 * Looked up again on every read, never cached; the view must be in the activity's content view by
 * then.
 */
val Activity.bigImageView: BigImageView
    get() = findViewById(R.id.bigImageView)
