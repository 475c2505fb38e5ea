// The views of res/layout/activity_theme_details.xml that DetailsActivity uses, each found by
// id: what the kotlin-android-extensions plugin would have generated, written by hand.
@file:Suppress("PackageDirectoryMismatch")

package kotlinx.android.synthetic.main.activity_theme_details

import android.app.Activity
import android.support.design.widget.AppBarLayout
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Space
import android.widget.TextView
import de.mellavo.theme_store.R
import jovic.milan.widget.ExpandableTextView
import jovic.milan.widget.RatingView
import jovic.milan.widget.ShadowImageView

/**
 * Each property runs findViewById again on every read and caches nothing, so read it only after
 * setContentView with this layout, and keep it in a local when it is used often.
 */
val Activity.drawerLayout: DrawerLayout
    get() = findViewById(R.id.drawerLayout)

val Activity.navigationView: NavigationView
    get() = findViewById(R.id.navigationView)

/**
 * This is the support-library Toolbar, the type that ToolbarUtils.setUp takes to make it the
 * activity's action bar with the Up arrow.
 */
val Activity.toolbar: Toolbar
    get() = findViewById(R.id.toolbar)

/**
 * Every property here is named exactly like the id it looks up, which is why this one keeps the
 * underscore of app_bar.
 */
val Activity.app_bar: AppBarLayout
    get() = findViewById(R.id.app_bar)

val Activity.contentLayout: LinearLayout
    get() = findViewById(R.id.contentLayout)

val Activity.topFadedPhotoImage: ImageView
    get() = findViewById(R.id.topFadedPhotoImage)

val Activity.logoImage: ImageView
    get() = findViewById(R.id.logoImage)

val Activity.titleTextView: TextView
    get() = findViewById(R.id.titleTextView)

val Activity.copyrightTextView: TextView
    get() = findViewById(R.id.copyrightTextView)

val Activity.grayLine1View: View
    get() = findViewById(R.id.grayLine1View)

val Activity.textViewDownloads: TextView
    get() = findViewById(R.id.textViewDownloads)

val Activity.grayLineVerticalLeft: View
    get() = findViewById(R.id.grayLineVerticalLeft)

val Activity.linearLayoutRating: LinearLayout
    get() = findViewById(R.id.linearLayoutRating)

/**
 * The getter casts to the declared class, so the layout element must really be a RatingView; any
 * other view type throws ClassCastException on the first read. setRating then fills 0 to 5 stars.
 */
val Activity.ratingGivenRatingBar: RatingView
    get() = findViewById(R.id.ratingGivenRatingBar)

val Activity.ratingGivenTextView: TextView
    get() = findViewById(R.id.ratingGivenTextView)

val Activity.grayLineVerticalRight: View
    get() = findViewById(R.id.grayLineVerticalRight)

val Activity.textViewRatings: TextView
    get() = findViewById(R.id.textViewRatings)

val Activity.grayLine2View: View
    get() = findViewById(R.id.grayLine2View)

/**
 * As an ExpandableTextView it shows only its collapsed lines (its maxLines, or 3) until expand()
 * is called; isExpanded() reports which of the two states it is in.
 */
val Activity.descriptionTextView: ExpandableTextView
    get() = findViewById(R.id.descriptionTextView)

val Activity.arrowImageView: ImageView
    get() = findViewById(R.id.arrowImageView)

val Activity.similarItemsLayout: LinearLayout
    get() = findViewById(R.id.similarItemsLayout)

val Activity.space2: Space
    get() = findViewById(R.id.space2)

val Activity.buyLayout: FrameLayout
    get() = findViewById(R.id.buyLayout)

/**
 * A ShadowImageView draws nothing until a bitmap reaches its glideTarget, and a failed or cleared
 * load blanks it again.
 */
val Activity.buyLayoutShadowImage: ShadowImageView
    get() = findViewById(R.id.buyLayoutShadowImage)

val Activity.buyTextView: TextView
    get() = findViewById(R.id.buyTextView)

val Activity.priceTextView: TextView
    get() = findViewById(R.id.priceTextView)

val Activity.buyAtSamsungTsTextView: TextView
    get() = findViewById(R.id.buyAtSamsungTsTextView)

val Activity.buyButtonNoteTextView: TextView
    get() = findViewById(R.id.buyButtonNoteTextView)

val Activity.installProgressBar: ProgressBar
    get() = findViewById(R.id.installProgressBar)

val Activity.installTextView: TextView
    get() = findViewById(R.id.installTextView)

/**
 * These three are plain ImageViews; the shadow views further down only draw once their own bitmaps
 * are loaded.
 */
val Activity.lockscreenImage: ImageView
    get() = findViewById(R.id.lockscreenImage)

val Activity.homescreenImage: ImageView
    get() = findViewById(R.id.homescreenImage)

val Activity.iconPackImage: ImageView
    get() = findViewById(R.id.iconPackImage)

/**
 * Like buyLayoutShadowImage, each of these three needs its own load into its glideTarget; loading
 * the matching ImageView does not fill it.
 */
val Activity.lockscreenShadowImage: ShadowImageView
    get() = findViewById(R.id.lockscreenShadowImage)

val Activity.homescreenShadowImage: ShadowImageView
    get() = findViewById(R.id.homescreenShadowImage)

val Activity.iconPackShadowImage: ShadowImageView
    get() = findViewById(R.id.iconPackShadowImage)

/**
 * Only the views listed in this file can be reached this way; a view added to the layout needs its
 * own property here with the same id name.
 */
val Activity.themesWorldBannerImage: ImageView
    get() = findViewById(R.id.themesWorldBannerImage)
