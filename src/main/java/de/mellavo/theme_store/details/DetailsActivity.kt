/*
 * Shows one theme store item with its screenshots, rating, description and a buy, download or
 * apply button, plus a navigation drawer with sign-in and settings. The item comes from the
 * launching intent, or else from a bundled JSON asset, and is pushed into DetailsViewModel on
 * every start and whenever a user signs in. The view model's state LiveData drives
 * bindThemeDetails, which fills the views and picks the button mode from purchase and theme
 * status. Button and image clicks go to DetailsInteractor, sign-in to FirebaseAuthInteractor and
 * billing to InAppBillingInteractor, and all three are released across onStop and onDestroy.
 */
package de.mellavo.theme_store.details

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.support.annotation.ColorInt
import android.support.design.widget.NavigationView
import android.support.v4.content.ContextCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.gson.Gson

import dagger.android.support.DaggerAppCompatActivity

import de.mellavo.SettingsOpener
import de.mellavo.preferences.GeneralPreferences
import de.mellavo.theme_store.Analytics
import de.mellavo.theme_store.R
import de.mellavo.theme_store.ViewModelFactory
import de.mellavo.theme_store.billing.InAppBillingInteractor
import de.mellavo.theme_store.data.loadLocalStoreItem
import de.mellavo.theme_store.data.models.LocalStoreItem
import de.mellavo.theme_store.data.models.ThemeState
import de.mellavo.theme_store.details.imprint.ImprintActivity
import de.mellavo.theme_store.events.ImageEvents
import de.mellavo.theme_store.store.FirebaseAuthInteractor

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat

import javax.inject.Inject

import jovic.milan.common.navigation.ActivityTransition
import jovic.milan.transformations.BorderTransformation
import jovic.milan.transformations.CenterCropTransformation
import jovic.milan.util.AnalyticsEvents
import jovic.milan.analytics.FirebaseScreenLogger
import jovic.milan.util.SamsungUtils
import jovic.milan.util.ViewAnimations
import jovic.milan.util.price.PriceFormatter
import jovic.milan.other.GlideOptions
import jovic.milan.other.ImageLoader

import jp.wasabeef.glide.transformations.ColorFilterTransformation

import kotlinx.android.synthetic.main.activity_theme_details.*

class DetailsActivity : DaggerAppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, FirebaseAuthInteractor.AuthStateListener {

    // Carries the store item into this activity; createIntent stores it under the "storeItem" key,
    // which is the same key the extras property below checks and reads back.
    data class Extras(val storeItem: LocalStoreItem) : ActivityTransition {

        /**
         * Only startWithSharedElement uses these flags; an intent built through createIntent alone
         * carries no FLAG_ACTIVITY_CLEAR_TOP.
         */
        private val intentFlags = Intent.FLAG_ACTIVITY_CLEAR_TOP

        override fun createIntent(context: Context): Intent {
            val intent = Intent(context, DetailsActivity::class.java)
            intent.putExtra("storeItem", storeItem)
            return intent
        }

        /**
         * Passes the flags, the shared request code and the shared view to the ActivityTransition
         * startWithTransition, so the caller's view can animate into this screen.
         */
        fun startWithSharedElement(activity: Activity, sharedElement: View) {
            startWithTransition(activity, intentFlags, requestCode, sharedElement)
        }

        companion object {

            /**
             * Exposed through getRequestCode so a launching activity can match its
             * onActivityResult against the same value, including the RESULT_OK this screen sets
             * after applying a theme.
             */
            private val requestCode = 1234

            fun getRequestCode() = requestCode
        }
    }

    // DaggerAppCompatActivity injects these fields inside its onCreate before super returns, so
    // every setup call that follows super.onCreate can use them.
    @Inject lateinit var firebaseAuthInteractor: FirebaseAuthInteractor

    @Inject lateinit var firebaseAnalytics: FirebaseAnalytics

    @Inject lateinit var firebaseAuth: FirebaseAuth

    @Inject lateinit var inAppBillingInteractor: InAppBillingInteractor

    @Inject lateinit var generalPreferences: GeneralPreferences

    @Inject lateinit var viewModelFactory: ViewModelFactory

    @Inject lateinit var interactor: DetailsInteractor

    @Inject lateinit var gson: Gson

    // Assigned in setupViewModel during onCreate; onStart, onUserChanged and the image click
    // listeners all rely on it being set by then.
    lateinit var viewModel: DetailsViewModel

    // Lazy because resources and the context are not ready while the activity is being
    // constructed. It center-crops, rounds the corners, then draws a 1px gray outline, and it is
    // built once and reused for all three screenshot thumbnails.
    private val screenshotsMultiTransform: MultiTransformation<Bitmap> by lazy {
        val cornerRadius = resources.getDimensionPixelSize(R.dimen.store_item_image_rounded_corners_radius)
        val outlineCornerRadius = resources.getDimensionPixelSize(R.dimen.store_item_image_rounded_corners_outline_radius)
        @ColorInt val borderColor = ContextCompat.getColor(this, R.color.gray_c0)
        MultiTransformation<Bitmap>(CenterCropTransformation(), RoundedCorners(cornerRadius), BorderTransformation(outlineCornerRadius, 1, borderColor))
    }

    // Refers to darkOverlayColorFilter, which is also lazy, so the declaration order does not
    // matter: the filter is created the first time this transformation is.
    private val buyButtonMultiTransform: MultiTransformation<Bitmap> by lazy {
        val cornerRadius = resources.getDimensionPixelSize(R.dimen.store_item_image_rounded_corners_radius)
        MultiTransformation<Bitmap>(BuyButtonTransformation(), RoundedCorners(cornerRadius), darkOverlayColorFilter)
    }

    // A single instance is shared by the buy button background and by every screenshot shadow, so
    // they all get the same tinted overlay.
    private val darkOverlayColorFilter: ColorFilterTransformation by lazy {
        @ColorInt val color = ContextCompat.getColor(this, R.color.theme_details_buy_bkg_dark_overlay)
        ColorFilterTransformation(color)
    }

    // Resolved on first access, which is onStart. A parcelable from the intent wins; otherwise the
    // bundled "store_item.json" is parsed with Gson, and the !! throws if that load returns null.
    private val extras: Extras by lazy {
        if (intent.hasExtra("storeItem")) {
            Extras(intent.getParcelableExtra("storeItem"))
        } else {
            val storeItem = loadLocalStoreItem(applicationContext, "store_item.json", gson)
            Extras(storeItem!!)
        }
    }

    // Uses the default locale's grouping, so 12345 downloads shows as "12,345" in an English
    // locale.
    private val numberFormat = NumberFormat.getNumberInstance()

    // onStop disposes whatever subscription this holds and resets it to null.
    private var disposable: Disposable? = null

    // setContentView has to run first, because the synthetic view properties used by the setup
    // calls look their views up in this layout. The view model is created and observed before
    // onStart feeds it the store item.
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_theme_details)

        setupToolbar()
        setupListeners()
        setupViewModel()

        inAppBillingInteractor.startConnection()
    }

    // Runs on every return to the foreground. It re-checks the start page entry, refreshes the
    // drawer header for the current user and re-initializes the view model, so purchase and theme
    // state are recomputed each time.
    public override fun onStart() {
        super.onStart()
        navigationView.setCheckedItem(R.id.start_page)
        onUserChanged(firebaseAuth.currentUser)
        viewModel.initializeFrom(extras.storeItem)
    }

    public override fun onResume() {
        super.onResume()
        inAppBillingInteractor.disconnectClient()
    }

    // Tears down in this order: the pending subscription, the auth dialogs, the interactor's
    // dialogs, then the drawer toggle listener.
    public override fun onStop() {
        disposable?.let { if (!it.isDisposed) it.dispose() }
        disposable = null
        firebaseAuthInteractor.dismissDialogs()
        interactor.dismissDialogsAndFinish()
        removeDrawerToggle()
        super.onStop()
    }

    // Releases the auth helper and the billing client and cancels the interactor's queued work
    // before the activity goes away.
    public override fun onDestroy() {
        firebaseAuthInteractor.releaseResources()
        inAppBillingInteractor.release()
        interactor.cancelPendingWork()
        super.onDestroy()
    }

    // Back presses are handled in priority order: an open drawer closes first; next, if a theme is
    // being applied, the interactor shows a wait message and the press is swallowed; only after
    // that does the activity leave.
    override fun onBackPressed() {
        when {
            drawerLayout.isDrawerOpen(Gravity.START) -> drawerLayout.closeDrawer(Gravity.START)
            interactor.showWaitMessageIfApplying() -> {
            }
            else -> {
                // When something launched this screen without a transition name, the shared
                // element transitions are cleared, so no return animation runs toward a view that
                // the previous screen never shared.
                if (!isTaskRoot && !ActivityTransition.hasTransitionName(intent)) {
                    window.sharedElementReturnTransition = null
                    window.sharedElementReenterTransition = null
                    homescreenImage.transitionName = null
                }
                super.onBackPressed()
            }
        }
    }

    // The sign-in flow gets the first chance at every result and consumes any it recognizes;
    // everything else falls through to the default handling.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (firebaseAuthInteractor.handleSignInResult(requestCode, resultCode, data)) {
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId

        // As the task root there is nothing behind this screen to return to, so the Up arrow gets
        // default handling; otherwise Up behaves like Back, including the wait check while a theme
        // is applying.
        if (itemId == android.R.id.home) {
            if (isTaskRoot) {
                return super.onOptionsItemSelected(item)
            }
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    // The start page entry does nothing beyond closing the drawer. The settings entry casts the
    // application to SettingsOpener, which throws ClassCastException if the application does not
    // implement it. The method always returns true, so the tapped entry is shown as selected.
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.start_page) {
        } else if (id == R.id.settings) {
            val baseApplication = applicationContext as SettingsOpener
            baseApplication.openSettings(this)
        } else if (id == R.id.imprint) {
            startActivity(Intent(this, ImprintActivity::class.java))
        }

        drawerLayout.closeDrawer(Gravity.START)
        return true
    }

    // Updates the drawer header with the user's name and circle-cropped photo, or with the sign-in
    // label and an empty avatar when signed out. After a sign-in the view model is re-initialized,
    // so the purchase state can be reloaded for that account.
    override fun onUserChanged(user: FirebaseUser?) {
        val headerView = navigationView.getHeaderView(0)
        if (user == null) {
            headerView.findViewById<TextView>(R.id.usernameText).text = getString(R.string.Sign_in)
            headerView.findViewById<ImageView>(R.id.userAvatarImage).setImageBitmap(null)
            FirebaseScreenLogger.clearUser(firebaseAnalytics)
        } else {
            headerView.findViewById<TextView>(R.id.usernameText).text = user.displayName
            ImageLoader.with(applicationContext)
                    .load(user.photoUrl)
                    .circleCrop()
                    .into(headerView.findViewById<ImageView>(R.id.userAvatarImage))
            FirebaseScreenLogger.setUser(firebaseAnalytics, AnalyticsEvents.LOGIN.eventName())
        }
        if (user != null) {
            FirebaseScreenLogger.setUser(firebaseAnalytics, AnalyticsEvents.LOGIN.eventName())
            viewModel.initializeFrom(extras.storeItem)
        }
    }

    // Views are matched by identity against the synthetic properties, so only the views registered
    // in setupListeners reach these branches.
    override fun onClick(view: View) {

        if (view === buyLayout) {
            // The interactor is called only after the click animation, which scales the button to
            // 0.9, completes on the main thread; an animation error is just printed and the action
            // is skipped.
            ViewAnimations.animateClick(buyLayout, .9f)
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Action { interactor.onActionClicked() }, Consumer<Throwable> { it.printStackTrace() })

        } else if (view === linearLayoutRating) {
            FirebaseScreenLogger.logScreenEvent(firebaseAnalytics, ANALYTICS_SCREEN_NAME, RATING_BUTTON_EVENT)
            interactor.onRateClicked()

        } else if (view === arrowImageView) {
            // The state is logged before the toggle, so the event records whether the description
            // was expanded when the user tapped.
            Analytics.logDescriptionToggle(firebaseAnalytics, descriptionTextView.isExpanded())
            if (descriptionTextView.isExpanded()) {
                descriptionTextView.collapse()
                // Rotates the arrow around its own center from 180 to 0 degrees over 300 ms;
                // fillAfter keeps the final angle after the animation ends.
                val rotate = RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
                rotate.duration = 300
                rotate.fillAfter = true
                arrowImageView.startAnimation(rotate)
            } else {
                descriptionTextView.expand()
                val rotate = RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
                rotate.duration = 300
                rotate.fillAfter = true
                arrowImageView.startAnimation(rotate)
            }

        } else if (view === themesWorldBannerImage) {
            // Tries the store app's market: URI first and, if no activity handles it, falls back
            // to the https store page in a browser.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=de.mellavo.launcher")))
            } catch (anfe: android.content.ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=de.mellavo.launcher")))
            }
        }
    }

    // Does nothing when the state has no theme details yet. It is called for every state emission,
    // so every branch sets each view's visibility explicitly and does not depend on earlier
    // values.
    private fun bindThemeDetails(uiState: DetailsUiState) {
        uiState.themeDetails?.let {
            val copyright = it.copyright ?: ""

            titleTextView.text = it.name
            copyrightTextView.text = copyright

            // With no description, the whole stats, rating, description and similar-items block is
            // hidden.
            if (TextUtils.isEmpty(it.description)) {
                grayLine1View.visibility = View.GONE
                textViewDownloads.visibility = View.GONE
                grayLineVerticalLeft.visibility = View.GONE
                linearLayoutRating.visibility = View.GONE
                grayLineVerticalRight.visibility = View.GONE
                textViewRatings.visibility = View.GONE
                grayLine2View.visibility = View.GONE
                descriptionTextView.visibility = View.GONE
                arrowImageView.visibility = View.GONE
                similarItemsLayout.visibility = View.GONE
                space2.visibility = View.GONE

            } else {
                // Built from the string form, so the BigDecimal rounds the printed decimal value
                // up to one place. For example, 4.21 becomes 4.3: the bar gets 4 (toInt truncates)
                // and the text shows "4.3".
                val averageRating = BigDecimal(it.averageRating.toString()).setScale(1, RoundingMode.UP).toDouble()

                textViewDownloads.text = numberFormat.format(it.numberOfDownloads)
                textViewRatings.text = numberFormat.format(it.numberOfRatings)
                ratingGivenRatingBar.setRating(averageRating.toInt())
                ratingGivenTextView.text = averageRating.toString()
                descriptionTextView.text = it.description

                // grayLine1View stands for the whole group: it is only hidden together with the
                // others, so once it is visible the group is already shown and the eleven
                // assignments are skipped.
                if (grayLine1View.visibility != View.VISIBLE) {
                    grayLine1View.visibility = View.VISIBLE
                    textViewDownloads.visibility = View.VISIBLE
                    grayLineVerticalLeft.visibility = View.VISIBLE
                    linearLayoutRating.visibility = View.VISIBLE
                    grayLineVerticalRight.visibility = View.VISIBLE
                    textViewRatings.visibility = View.VISIBLE
                    grayLine2View.visibility = View.VISIBLE
                    descriptionTextView.visibility = View.VISIBLE
                    arrowImageView.visibility = View.VISIBLE
                    similarItemsLayout.visibility = View.VISIBLE
                    space2.visibility = View.VISIBLE
                }
            }

            val homescreenImageUrl: String
            val transformation: Transformation<Bitmap>

            // Without a separate wallpaper URL, the home screen screenshot is center-cropped
            // before HomeScreenTransformation; with one, the wallpaper gets only
            // HomeScreenTransformation. Either way a null URL becomes an empty string before
            // parsing.
            if (TextUtils.isEmpty(it.homeScreenWallpaperImageUrl)) {
                homescreenImageUrl = it.homeScreenImageUrl ?: ""
                transformation = MultiTransformation<Bitmap>(CenterCropTransformation(), HomeScreenTransformation())
            } else {
                homescreenImageUrl = it.homeScreenWallpaperImageUrl ?: ""
                transformation = HomeScreenTransformation()
            }

            ImageLoader.with(applicationContext).load(Uri.parse(homescreenImageUrl))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .apply(GlideOptions.bitmapTransform(transformation))
                    .into(topFadedPhotoImage)

            ImageLoader.with(applicationContext)
                    .load(Uri.parse(it.logoImageUrl))
                    .into(logoImage)

            // The buy button background is the home screen image, cropped, rounded and darkened,
            // and it is delivered to the shadow view's own Glide target.
            ImageLoader.with(applicationContext)
                    .asBitmap()
                    .load(Uri.parse(it.homeScreenImageUrl))
                    .centerCrop()
                    .apply(GlideOptions.bitmapTransform(buyButtonMultiTransform))
                    .into(buyLayoutShadowImage.glideTarget)

            // The note under the button shows only when the item wants useSamsungThemeStore and
            // both SamsungUtils checks pass, the same condition as the unpurchased button label
            // below.
            if (it.useSamsungThemeStore && SamsungUtils.isSamsungDevice() && SamsungUtils.isThemeStoreInstalled(this)) {
                buyButtonNoteTextView.visibility = View.VISIBLE
            } else {
                buyButtonNoteTextView.visibility = View.GONE
            }

            // All three thumbnails share screenshotsMultiTransform and show the placeholder until
            // their image arrives.
            ImageLoader.with(applicationContext)
                    .load(Uri.parse(it.lockScreenImageUrl))
                    .placeholder(R.drawable.theme_image_placeholder)
                    .transform(screenshotsMultiTransform)
                    .into(lockscreenImage)

            ImageLoader.with(applicationContext)
                    .load(Uri.parse(it.homeScreenImageUrl))
                    .placeholder(R.drawable.theme_image_placeholder)
                    .transform(screenshotsMultiTransform)
                    .into(homescreenImage)

            ImageLoader.with(applicationContext)
                    .load(Uri.parse(it.iconPackImageUrl))
                    .placeholder(R.drawable.theme_image_placeholder)
                    .transform(screenshotsMultiTransform)
                    .into(iconPackImage)

            // The shadows behind the thumbnails reuse the same URLs but only round and darken
            // them, with no crop or border, so each sits as a tinted backdrop.
            val screenShotMultiTransformation = MultiTransformation<Bitmap>(RoundedCorners(resources.getDimensionPixelSize(R.dimen.store_item_image_rounded_corners_radius)), darkOverlayColorFilter)
            ImageLoader.with(applicationContext)
                    .asBitmap()
                    .load(Uri.parse(it.lockScreenImageUrl))
                    .apply(GlideOptions.bitmapTransform(screenShotMultiTransformation))
                    .into(lockscreenShadowImage.glideTarget)

            ImageLoader.with(applicationContext)
                    .asBitmap()
                    .load(Uri.parse(it.homeScreenImageUrl))
                    .apply(GlideOptions.bitmapTransform(screenShotMultiTransformation))
                    .into(homescreenShadowImage.glideTarget)

            ImageLoader.with(applicationContext)
                    .asBitmap()
                    .load(Uri.parse(it.iconPackImageUrl))
                    .apply(GlideOptions.bitmapTransform(screenShotMultiTransformation))
                    .into(iconPackShadowImage.glideTarget)

            // For a purchased item the bar shows exact progress, and the button mode follows the
            // theme status.
            if (it.purchased) {
                installProgressBar.isIndeterminate = false

                when (uiState.themeState?.status) {
                    ThemeState.Status.APPLIED -> {
                        if (uiState.applyingTheme) {
                            installTextView.text = getString(R.string.Applying_theme_ttt)
                            installProgressBar.progress = uiState.progress
                            installProgressBar.visibility = View.VISIBLE
                            installTextView.visibility = View.VISIBLE
                            buyLayout.visibility = View.INVISIBLE

                            // Once progress reaches 100, the apply time is stored with the
                            // boot-relative clock, RESULT_OK is set and the screen closes; the
                            // isFinishing check keeps a repeated state emission from doing this
                            // twice.
                            if (uiState.progress == 100 && !isFinishing) {
                                generalPreferences.setThemeAppliedAt(SystemClock.elapsedRealtime())
                                setResult(Activity.RESULT_OK)
                                finish()
                            }
                        } else {
                            // An applied theme that is not applying right now offers Re-Apply in
                            // place of the price.
                            buyAtSamsungTsTextView.text = resources.getString(R.string.Re_Apply)
                            buyTextView.visibility = View.GONE
                            priceTextView.visibility = View.GONE
                            buyAtSamsungTsTextView.visibility = View.VISIBLE
                            buyLayout.visibility = View.VISIBLE
                            installProgressBar.visibility = View.GONE
                            installTextView.visibility = View.GONE
                        }
                    }
                    ThemeState.Status.DOWNLOADED -> {
                        buyAtSamsungTsTextView.text = resources.getString(R.string.Apply)
                        buyTextView.visibility = View.GONE
                        priceTextView.visibility = View.GONE
                        buyAtSamsungTsTextView.visibility = View.VISIBLE
                        buyLayout.visibility = View.VISIBLE
                        installProgressBar.visibility = View.GONE
                        installTextView.visibility = View.GONE
                    }
                    ThemeState.Status.DOWNLOADING -> {
                        // While downloading, the button is INVISIBLE, not GONE, so it keeps its
                        // space and the layout does not shift under the progress bar.
                        installTextView.text = getString(R.string.Downloading_theme_ttt)
                        installProgressBar.progress = uiState.progress
                        buyLayout.visibility = View.INVISIBLE
                        installProgressBar.visibility = View.VISIBLE
                        installTextView.visibility = View.VISIBLE
                    }
                    else -> {
                        // A null or any other status resets the interactor's applying flag and
                        // offers Download.
                        interactor.clearApplyingTheme()
                        buyAtSamsungTsTextView.text = resources.getString(R.string.Download)
                        buyTextView.visibility = View.GONE
                        priceTextView.visibility = View.GONE
                        buyAtSamsungTsTextView.visibility = View.VISIBLE
                        buyLayout.visibility = View.VISIBLE
                        installProgressBar.visibility = View.GONE
                        installTextView.visibility = View.GONE
                    }
                }
            } else {
                // An unpurchased item that is downloading shows an indeterminate bar, since no
                // exact progress is given in this case.
                if (uiState.isDownloading) {
                    installProgressBar.isIndeterminate = true
                    installProgressBar.visibility = View.VISIBLE
                    installTextView.visibility = View.GONE
                    buyLayout.visibility = View.INVISIBLE
                } else {
                    // Devices that meet the theme store condition get a store label in place of
                    // the price; everyone else sees Buy with the formatted price.
                    if (it.useSamsungThemeStore && SamsungUtils.isSamsungDevice() && SamsungUtils.isThemeStoreInstalled(this)) {
                        buyAtSamsungTsTextView.text = resources.getString(R.string.Available_at_Samsung_Themes)
                        buyTextView.visibility = View.GONE
                        priceTextView.visibility = View.GONE
                        buyAtSamsungTsTextView.visibility = View.VISIBLE
                    } else {
                        buyTextView.text = resources.getString(R.string.Buy)
                        priceTextView.text = PriceFormatter.format(it.currency, PriceFormatter.formatAmount(it.price))
                        buyTextView.visibility = View.VISIBLE
                        priceTextView.visibility = View.VISIBLE
                        buyAtSamsungTsTextView.visibility = View.GONE
                    }
                    buyLayout.visibility = View.VISIBLE
                    installTextView.visibility = View.GONE
                    installProgressBar.visibility = View.GONE
                }
            }

            // Runs after every bind, so the interactor can continue an action it queued, now that
            // the views reflect the latest state.
            interactor.resumePendingAction()
        }
    }

    // The view model is scoped to this activity through the factory. Both observers are bound to
    // the activity's lifecycle, and the !! assumes the LiveData never emits null.
    private fun setupViewModel() {
        viewModel = ViewModelProviders.of(this, viewModelFactory)[DetailsViewModel::class.java]

        viewModel.messages.observe(this, Observer<String> { message -> Toast.makeText(applicationContext, message!!, Toast.LENGTH_LONG).show() })
        viewModel.state.observe(this, Observer<DetailsUiState> { state -> bindThemeDetails(state!!) })
    }

    // Wires the drawer header, the transition names, the banner, a one-shot layout hook and the
    // click targets; it runs before the view model exists, so the listeners read viewModel only
    // when clicked.
    private fun setupListeners() {

        navigationView.setNavigationItemSelectedListener(this)
        val header = navigationView.getHeaderView(0)
        header.findViewById<TextView>(R.id.usernameText).setOnClickListener { view ->
            FirebaseScreenLogger.logScreenEvent(firebaseAnalytics, ANALYTICS_SCREEN_NAME, USERNAME_TEXT_EVENT)
            startAuthFlow(view)
        }
        header.findViewById<ImageView>(R.id.signInOutButton).setOnClickListener { view ->
            FirebaseScreenLogger.logScreenEvent(firebaseAnalytics, ANALYTICS_SCREEN_NAME, SIGN_IN_OUT_EVENT)
            startAuthFlow(view)
        }

        lockscreenImage.transitionName = "lockscreenImage_transition"
        iconPackImage.transitionName = "iconPackImage_transition"
        // The home screen thumbnail takes the transition name the caller put in the intent, so it
        // matches the caller's shared view; without one a fixed name is used.
        homescreenImage.transitionName = ActivityTransition.getTransitionName(intent) ?: "homescreenImage_transition"

        themesWorldBannerImage.setOnClickListener(this)
        ImageLoader.with(applicationContext)
                .load(R.drawable.details_banner)
                .into(themesWorldBannerImage)

        // Waits for the first layout pass that gives contentLayout a size (it skips only when both
        // width and height are at most 0), then removes itself so configureAppBar runs once.
        val vto = contentLayout.viewTreeObserver
        vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (contentLayout.measuredWidth <= 0 && contentLayout.measuredHeight <= 0) {
                    return
                }
                val obs = contentLayout.viewTreeObserver
                obs.removeOnGlobalLayoutListener(this)
                configureAppBar()
            }
        })

        buyLayout.setOnClickListener(this)
        linearLayoutRating.setOnClickListener(this)
        arrowImageView.setOnClickListener(this)

        // Each thumbnail logs its own event and opens the full-screen viewer only once the state
        // holds theme details; before that a tap only logs.
        lockscreenImage.setOnClickListener {
            view -> Analytics.logEvent(firebaseAnalytics, ImageEvents.lockScreen())
            viewModel.state.value?.themeDetails?.let { interactor.openFullscreenImage(view, it.lockScreenImageUrl) }
        }
        homescreenImage.setOnClickListener {
            view -> Analytics.logEvent(firebaseAnalytics, ImageEvents.homeScreen())
            viewModel.state.value?.themeDetails?.let { interactor.openFullscreenImage(view, it.homeScreenImageUrl) }
        }
        iconPackImage.setOnClickListener {
            view -> Analytics.logEvent(firebaseAnalytics, ImageEvents.iconPack())
            viewModel.state.value?.themeDetails?.let { interactor.openFullscreenImage(view, it.iconPackImageUrl) }
        }
    }

    // Makes the app bar flat and see-through over the content, with a transparent status bar and
    // toolbar, and brings it above the images drawn behind it.
    private fun configureAppBar() {
        app_bar.elevation = 0f
        app_bar.bringToFront()
        window.statusBarColor = Color.TRANSPARENT
        toolbar.setBackgroundColor(Color.TRANSPARENT)
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        // The !! relies on setSupportActionBar having just installed the toolbar as the action
        // bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        setupDrawerToggle(toolbar)
    }

    private var drawerToggle: ActionBarDrawerToggle? = null

    // The hamburger indicator is hidden while the drawer is open or being dragged and comes back
    // on close. syncState aligns the icon with the drawer's current state, and drawer open and
    // close events are logged under this screen's name.
    private fun setupDrawerToggle(toolbar: Toolbar) {
        drawerToggle = ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawerToggle!!.isDrawerSlideAnimationEnabled = false
        drawerToggle!!.isDrawerIndicatorEnabled = true
        drawerLayout.addDrawerListener(drawerToggle!!)
        drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerOpened(drawerView: View) {
                FirebaseScreenLogger.logDrawerState(firebaseAnalytics, ANALYTICS_SCREEN_NAME, true)
                drawerToggle?.isDrawerIndicatorEnabled = false
            }

            override fun onDrawerClosed(drawerView: View) {
                FirebaseScreenLogger.logDrawerState(firebaseAnalytics, ANALYTICS_SCREEN_NAME, false)
                drawerToggle?.isDrawerIndicatorEnabled = true
            }

            override fun onDrawerStateChanged(newState: Int) {
                if (newState == DrawerLayout.STATE_DRAGGING) {
                    drawerToggle?.isDrawerIndicatorEnabled = false
                }
            }
        })
        drawerToggle!!.syncState()
    }

    // Only the toggle listener is removed and dropped here; the separate open and close listener
    // stays on the layout.
    private fun removeDrawerToggle() {
        if (drawerToggle != null) {
            drawerLayout.removeDrawerListener(drawerToggle!!)
            drawerToggle = null
        }
    }

    // The auth flow starts only after the shake animation completes on the main thread; an
    // animation error is printed and the flow does not start.
    private fun startAuthFlow(view: View) {
        ViewAnimations.shake(view)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action { firebaseAuthInteractor.onAuthButtonClicked() }, Consumer<Throwable> { it.printStackTrace() })
    }

    // Event names and the screen name used for this screen's analytics events.
    companion object {

        private val RATING_BUTTON_EVENT = "details_screen_rating_button"

        private val MORE_BUTTON_EVENT = "details_screen_more_button"

        private val USERNAME_TEXT_EVENT = "details_username_text"

        private val SIGN_IN_OUT_EVENT = "details_sign_in_out_button"

        private val DIM_ALPHA = 0.3f

        private val OPAQUE_ALPHA = 0.8f

        /**
         * Resolves to "DetailsActivity", the class's simple name, which every logScreenEvent and
         * drawer log call here uses.
         */
        private val ANALYTICS_SCREEN_NAME = DetailsActivity::class.java.simpleName
    }
}
