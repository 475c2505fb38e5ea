// The views of res/layout/activity_onboarding.xml that OnboardingActivity uses, each found by id:
// what the kotlin-android-extensions plugin would have generated, written by hand.
@file:Suppress("PackageDirectoryMismatch")

package kotlinx.android.synthetic.main.activity_onboarding

import android.app.Activity
import android.widget.ImageView
import de.mellavo.theme_store.R
import jovic.milan.widget.viewpager.SwipeEnablebalViewPager

/**
 * Each read runs a fresh findViewById, so both views exist only once the activity's content view
 * is set.
 */
val Activity.slidesViewPager: SwipeEnablebalViewPager
    get() = findViewById(R.id.slidesViewPager)

val Activity.slidesBkgImageView: ImageView
    get() = findViewById(R.id.slidesBkgImageView)
