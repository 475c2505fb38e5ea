/*
 * Drives the theme details screen: it turns the action button, the rate button and the sign-in
 * result into purchase, download, apply or rating flows for one theme. Every flow reads the
 * mutable state held by DetailsViewModel, changes it in place and assigns it back so observers see
 * the change. Repository and file work runs on the io scheduler and results return on the main
 * thread. Purchase and rating both need a signed-in Firebase user; they park their intent in
 * fields and resumePendingAction picks it up once sign-in finishes.
 */
package de.mellavo.theme_store.details

import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import com.google.firebase.auth.FirebaseAuth
import de.mellavo.preferences.CloudBackedPreferences
import de.mellavo.preferences.GeneralPreferences
import de.mellavo.theme_store.Analytics
import de.mellavo.theme_store.PurchaseSource
import de.mellavo.theme_store.R
import de.mellavo.theme_store.StatisticsReporter
import de.mellavo.theme_store.ThemeFileIntegrityErrorReporting
import de.mellavo.theme_store.ThemeStorage
import de.mellavo.theme_store.ViewModelFactory
import de.mellavo.theme_store.billing.InAppBillingInteractor
import de.mellavo.theme_store.data.StoreRepository
import de.mellavo.theme_store.data.api.ThemeDataSource
import de.mellavo.theme_store.data.models.StoreItem
import de.mellavo.theme_store.data.models.ThemeDetails
import de.mellavo.theme_store.data.models.ThemeState
import de.mellavo.theme_store.details.fullscreen.FullscreenActivity
import de.mellavo.theme_store.details.rating.RatingDialog
import de.mellavo.theme_store.store.FirebaseAuthInteractor
import de.mellavo.theme_store.R.string as Strings
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import jovic.milan.other.EventBus
import jovic.milan.util.FileUtils
import jovic.milan.util.SamsungUtils
import jovic.milan.util.ZipExtractor
import java.io.File

/**
 * Is created per DetailsActivity and holds the activity for dialogs, toasts, assets and analytics,
 * so it must not outlive that activity.
 */
class DetailsInteractor(val activity: DetailsActivity,
                        val statisticsApiService: ThemeDataSource,
                        private val viewModelFactory: ViewModelFactory,
                        val themeRepository: StoreRepository,
                        val generalPreferences: GeneralPreferences,
                        val cloudBackedPreferences: CloudBackedPreferences,
                        private val firebaseAuth: FirebaseAuth,
                        val eventBus: EventBus,
                        private val billingInteractor: InAppBillingInteractor,
                        private val firebaseAuthInteractor: FirebaseAuthInteractor) {

    companion object {
        private val LOG_TAG = "DetailsInteractor"
    }


    /**
     * Obtained through the activity's ViewModelProvider, so it is shared with the activity and
     * survives its configuration changes while this interactor does not.
     */
    private val viewModel: DetailsViewModel =
            ViewModelProviders.of(activity, viewModelFactory).get(DetailsViewModel::class.java)
    /**
     * Holds only the download-URL request started in downloadTheme; cancelPendingWork disposes it.
     */
    private var subscription: Disposable? = null
    private var purchaseSubscription: Disposable? = null
    private var errorDialog: android.support.v7.app.AlertDialog? = null
    /**
     * Theme whose purchase was interrupted by the sign-in prompt; it is replayed by
     * resumePendingAction.
     */
    private var pendingDetails: ThemeDetails? = null
    /**
     * Set when rating was requested without a user, so resumePendingAction can reopen the rating
     * dialog after sign-in.
     */
    private var waitingForSignIn = false
    /**
     * True from the start of applyTheme until it fails or clearApplyingTheme is called; it decides
     * whether dismissDialogsAndFinish closes the activity and whether the wait toast is shown.
     */
    private var applyingTheme = false
    private var ratingDialog: RatingDialog? = null


    /**
     * The rating dialog is dismissed only when showing, while the error dialog is dismissed
     * unconditionally; the activity finishes only while a theme is being applied.
     */
    fun dismissDialogsAndFinish() {
        errorDialog?.dismiss()
        if (ratingDialog?.isShowing == true) {
            ratingDialog?.dismiss()
        }

        if (applyingTheme) {
            activity.finish()
        }
    }

    /**
     * Disposing sets the field to null so a second call is a no-op for the subscription; both
     * dialogs are dismissed without checking if they are showing.
     */
    fun cancelPendingWork() {
        subscription?.dispose()
        subscription = null

        errorDialog?.dismiss()
        ratingDialog?.dismiss()
    }

    /**
     * Returns true and shows a long toast while applyingTheme is set, so a caller can refuse its
     * own action; otherwise returns false with no side effect.
     */
    fun showWaitMessageIfApplying(): Boolean {
        return if (applyingTheme) {
            Toast.makeText(activity.applicationContext, Strings.Please_wait_theme_applying,
                    Toast.LENGTH_LONG).show()
            true
        } else {
            false
        }
    }

    fun onActionClicked() {
        // Assumes the view model has published a state; the !! throws otherwise, and nothing
        // happens until themeDetails has loaded.
        val state = viewModel.state.value!!

        val themeDetails = state.themeDetails ?: return

        if (themeDetails.purchased) {
            val themeState = state.themeState

            // For a purchased theme the status picks the step: APPLIED or DOWNLOADED applies,
            // DOWNLOADING ignores the tap, and NOT_DOWNLOADED or a null status start a download.
            when (themeState?.status) {
                ThemeState.Status.APPLIED, ThemeState.Status.DOWNLOADED ->
                    applyTheme(themeDetails)

                ThemeState.Status.DOWNLOADING ->
                // Download in progress
                    return

                else ->
                    downloadTheme(themeDetails)
            }
        } else {
            // All three checks must pass to redirect to the Samsung store; a Samsung phone without
            // that store installed falls back to the in-app purchase.
            if (themeDetails.useSamsungThemeStore && SamsungUtils.isSamsungDevice() &&
                    SamsungUtils.isThemeStoreInstalled(activity)) {
                openSamsungThemeStore(themeDetails)
            } else {
                purchaseTheme(themeDetails)
            }
        }
    }

    fun onRateClicked() {
        // Same sign-in gate as purchaseTheme, but the intent is kept as a flag because the dialog
        // rebuilds from the current state after sign-in.
        if (firebaseAuth.currentUser == null) {
            // Not signed in
            waitingForSignIn = true

            firebaseAuthInteractor.onAuthButtonClicked()

            return
        }

        viewModel.state.value?.let { state ->
            val details = state.themeDetails
            // Only purchased themes can be rated; otherwise an explanatory dialog replaces any
            // previous error dialog.
            if (details != null && details.purchased) {
                // The dialog starts from the user's existing rating; both listener paths dismiss
                // it and clear the field so later dismiss calls do not touch a finished dialog.
                ratingDialog = RatingDialog.createAndShow(
                        activity,
                        details.userRating,
                        object : RatingDialog.OnRatingListener {
                            override fun rated(dialog: RatingDialog, rating: Int) {
                                Analytics.logThemeRated(activity.firebaseAnalytics, details, rating)

                                // The new rating is handed to the view model, which owns saving
                                // it.
                                viewModel.setUserRating(rating)

                                dialog.dismiss()

                                ratingDialog = null
                            }

                            override fun cancelled(dialog: RatingDialog) {
                                Analytics.logRatingCancelled(activity.firebaseAnalytics, details)

                                dialog.dismiss()

                                ratingDialog = null
                            }
                        })

                ratingDialog!!.show()
            } else {
                errorDialog?.dismiss()

                // Only one error dialog is kept at a time because the previous one is dismissed
                // just above before this reference is overwritten.
                errorDialog = android.support.v7.app.AlertDialog.Builder(activity)
                        .setTitle(Strings.rate_not_purchased_theme_error_title)
                        .setMessage(Strings.rate_not_purchased_theme_error_message)
                        .setCancelable(true)
                        .setNeutralButton(android.R.string.ok, null)
                        .show()
            }
        }
    }

    fun openFullscreenImage(view: View, imageUrl: String?) {
        FullscreenActivity.Extras(imageUrl).start(activity, view)
    }

    /**
     * Lets the activity end the applying phase, for example once the theme change has been handled
     * elsewhere.
     */
    fun clearApplyingTheme() {
        applyingTheme = false
    }

    /**
     * Purchase takes priority: if both a purchase and a rating were waiting, only the purchase
     * resumes on this call and waitingForSignIn stays set for the next one. Nothing happens while
     * the user is still signed out.
     */
    fun resumePendingAction() {
        if (pendingDetails != null && firebaseAuth.currentUser != null) {
            // User has signed in - continue with the purchase.
            purchaseTheme(pendingDetails!!)
            pendingDetails = null
        } else if (waitingForSignIn && firebaseAuth.currentUser != null) {
            // User has signed in - continue with the rating.
            onRateClicked()
            // Reset after the call; onRateClicked does not set it again here because a user is now
            // signed in.
            waitingForSignIn = false
        }
    }


    /**
     * Without a user, the theme is remembered and sign-in is started; the purchase itself starts
     * only in a later resumePendingAction.
     */
    private fun purchaseTheme(details: ThemeDetails) {
        if (firebaseAuth.currentUser == null) {
            // Not signed in
            pendingDetails = details

            firebaseAuthInteractor.onAuthButtonClicked()

            return
        }

        Analytics.logPurchaseStarted(activity.firebaseAnalytics, details, PurchaseSource.current())

        // The SKU is billed through the billing interactor; on success the busy flag is raised,
        // the purchase is saved in the repository, and statistics are reported right away without
        // waiting for that save to finish.
        purchaseSubscription = billingInteractor.purchase(
                details.googleIabSku,
                onPurchaseCompleted = {
                    viewModel.state.value?.setBusy(true)

                    viewModel.state.value = viewModel.state.value

                    themeRepository.setThemePurchased(details.id)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({
                                        // On success the local state is changed to match the
                                        // repository, purchased, without reloading it. A bought
                                        // theme has yet to be downloaded, so the action button
                                        // offers the download next; a built-in one is applied.
                                        viewModel.state.value?.apply {
                                            setBusy(false)

                                            themeDetails?.purchased = true
                                            themeState?.status = if (themeDetails?.type == StoreItem.Type.BUILT_IN)
                                                ThemeState.Status.DOWNLOADED else ThemeState.Status.NOT_DOWNLOADED
                                        }

                                        viewModel.state.value = viewModel.state.value
                                    },
                                    { e ->
                                        e.printStackTrace()

                                        // On a failed save the busy flag is cleared and the state
                                        // republished so the screen leaves its busy display, but
                                        // purchased stays false.
                                        viewModel.state.value?.setBusy(false)

                                        viewModel.state.value = viewModel.state.value

                                        // Errors without a message only reach the stack trace; no
                                        // toast is shown.
                                        if (e.message != null) {
                                            Toast.makeText(activity.applicationContext,
                                                    activity.getString(Strings.theme_details_purchase_error,
                                                            e.message),
                                                    Toast.LENGTH_LONG).show()
                                        }
                                    })

                    StatisticsReporter.reportPurchase(
                            statisticsApiService, activity.applicationContext, details.id,
                            details.name, details.currency, details.price,
                            cloudBackedPreferences.userId())
                },
                onPurchaseFailed = { e ->
                    e.printStackTrace()

                    val errorText = e.message

                    if (errorText != null) {
                        // Billing failures report the message in the same purchase-error toast as
                        // a failed save, again only when a message exists.
                        Toast.makeText(activity.applicationContext,
                                activity.getString(Strings.theme_details_purchase_error, errorText),
                                Toast.LENGTH_LONG).show()
                    }
                })
    }

    /**
     * Logs the redirect to analytics and to the statistics service before leaving the app.
     */
    private fun openSamsungThemeStore(details: ThemeDetails) {
        Analytics.logSamsungThemeStoreOpened(activity.firebaseAnalytics, details)

        StatisticsReporter.reportSamsungThemeStoreRedirect(
                statisticsApiService,
                activity.applicationContext,
                details.id,
                details.name,
                cloudBackedPreferences.userId())

        // calling store activity
        val callTheme = Intent()
        callTheme.data = Uri.parse("themestore://ProductDetail/" + details.samsungThemePackage)
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the intent reach the store app even if it has never
        // been launched or was force-stopped.
        callTheme.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
        activity.startActivity(callTheme)
    }

    /**
     * Marks the theme DOWNLOADING first so a second tap is ignored by onActionClicked, then
     * fetches the URL and hands it to the view model to download.
     */
    private fun downloadTheme(details: ThemeDetails) {
        Analytics.logDownloadStarted(activity.firebaseAnalytics, details)

        themeRepository
                .setThemeStatus(details.id, ThemeState.Status.DOWNLOADING)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { subscription = themeRepository
                                .getDownloadUrl(details.id)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                        {
                                            // The view model receives both the details and the
                                            // resolved URL; the transfer itself happens there.
                                            viewModel.startDownload(details, it)
                                        },
                                        { error ->
                                            error.printStackTrace()

                                            // Reverting to NOT_DOWNLOADED makes the next tap fall
                                            // into the else branch of onActionClicked and retry
                                            // the download.
                                            themeRepository
                                                    .setThemeStatus(
                                                            details.id,
                                                            ThemeState.Status.NOT_DOWNLOADED)
                                                    .subscribeOn(Schedulers.io())
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe()

                                            Toast.makeText(activity.applicationContext,
                                                    activity.getString(
                                                            Strings.get_theme_download_url_error),
                                                    Toast.LENGTH_LONG
                                            ).show()
                                        })
                        },
                        DownloadErrorLogger
                )
    }

    /**
     * Marks the theme applied in the repository and the state, prepares built-in files, checks the
     * files on disk, and posts a SetThemeEvent only if the check passes.
     */
    private fun applyTheme(themeDetails: ThemeDetails) {
        Analytics.logThemeApplied(activity.firebaseAnalytics, themeDetails)

        applyingTheme = true

        // Re-apply the theme if applied already
        val state = viewModel.state.value
        // A theme whose status was already APPLIED is applied again; reApply is then true, and a
        // corrupted theme is also switched off below.
        val reApply = state?.themeState?.status == ThemeState.Status.APPLIED

        Crashlytics.log(Log.DEBUG, LOG_TAG,
                "Apply theme with ID ${themeDetails.id} and re-applying set to " +
                        "$reApply.")

        // The repository write is not awaited; the file check below runs whether or not it has
        // finished.
        themeRepository
                .setThemeStatus(themeDetails.id, ThemeState.Status.APPLIED)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe()

        // Progress is reset to 0 here and set to 100 after a successful check, so observers can
        // tell the two ends of the apply step apart.
        viewModel.state.value!!.apply {
            progress = 0
            applyingTheme = true

            themeState!!.status = ThemeState.Status.APPLIED
        }

        viewModel.state.value = viewModel.state.value

        // Built-in themes are extracted from the bundled assets before the files are checked
        (if (themeDetails.type == StoreItem.Type.BUILT_IN) {
            extractBuiltInTheme(themeDetails.id)
        } else {
            // Store themes are already on disk, so a ready true is used and the flatMap runs the
            // same file check for both kinds.
            Single.just(true)
        }).flatMap {
            isThemeInstalled(themeDetails.id)
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it) {
                        Crashlytics.log(Log.DEBUG, LOG_TAG, "Theme files integrity confirmed.")

                        // Details are read again from the current state when the check finishes,
                        // not taken from the parameter.
                        val details = viewModel.state.value?.themeDetails!!

                        // The third SetThemeEvent argument is true only for built-in themes; the
                        // id and reApply flag are passed the same way in both branches.
                        if (details.type == StoreItem.Type.BUILT_IN) {
                            eventBus
                                    .post(SetThemeEvent(
                                            details.id,
                                            reApply,
                                            true))
                        } else {
                            eventBus
                                    .post(SetThemeEvent(
                                            details.id,
                                            reApply,
                                            false))
                        }
                        // The launcher has applied the theme: the screen records it and closes.
                        viewModel.state.value!!.progress = 100
                        viewModel.state.value = viewModel.state.value
                    } else {
                        // Clearing the flag lets the user leave the screen again and stops
                        // dismissDialogsAndFinish from closing the activity.
                        applyingTheme = false

                        Crashlytics.log(Log.DEBUG, LOG_TAG, "Theme files corrupted.")

                        // Only downloaded themes are reported as integrity failures; a broken
                        // built-in theme comes from the app's own assets.
                        if (themeDetails.type != StoreItem.Type.BUILT_IN) {
                            ThemeFileIntegrityErrorReporting.report(
                                    activity,
                                    themeRepository,
                                    themeDetails.id)
                        }

                        // Re-set theme if theme files are corrupted
                        if (reApply) {
                            // Disable themes by re-setting all parameters
                            generalPreferences.setAppliedThemeId(-1L)
                            // The label color falls back to the app's default resource color, and
                            // the event with id -1 tells listeners no theme is active.
                            generalPreferences.setAppLabelTextColor(
                                    android.support.v4.content.ContextCompat.getColor(activity,
                                            R.color.default_app_label_text))
                            generalPreferences.setThemeSettings(null)
                            generalPreferences.setThemeName(null)

                            eventBus.post(SetThemeEvent(-1L, false, false))
                        }

                        // Show error message
                        if (themeDetails.type == StoreItem.Type.BUILT_IN) {
                            // Built-in and downloaded themes get different error texts because
                            // only the latter can be fixed by downloading again.
                            Toast.makeText(activity.applicationContext,
                                    Strings.theme_files_integrity_check_error_built_in,
                                    Toast.LENGTH_LONG
                            ).show()
                        } else {
                            Toast.makeText(activity.applicationContext,
                                    Strings.theme_files_integrity_check_error,
                                    Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                },
                        { e ->
                            e.printStackTrace()

                            // An exception in extraction or the check, such as a missing asset
                            // archive, only clears the flag; no toast is shown.
                            applyingTheme = false
                        }
                )
    }

    /**
     * A theme counts as installed only if its folder holds all six entries and the icons folder
     * lists at least three items; with two icons the result is false, with three it is true.
     */
    private fun isThemeInstalled(themeId: Long): Single<Boolean> {
        return Single
                .fromCallable {
                    val themeDir = File(
                            ThemeStorage.themesDirectory(activity),
                            themeId.toString())

                    // A missing folder means the theme was never downloaded or extracted, so it
                    // fails before checking individual files.
                    if (!themeDir.exists()) {
                        return@fromCallable false
                    }

                    val acceptedFiles = listOf(
                            "wallpaper.jpg",
                            "lockscreen.jpg",
                            "metadata.txt",
                            "drawable.xml",
                            "appfilter.xml",
                            "icons")

                    for (file in acceptedFiles) {
                        if (!File(themeDir, file).exists()) {
                            return@fromCallable false
                        }
                    }

                    val iconsDir = File(themeDir, "icons")

                    // list() returns null if icons exists but is not a readable directory, and
                    // that is treated as not installed.
                    val iconsDirFileList = iconsDir.list()

                    if (iconsDirFileList == null ||
                            iconsDirFileList.size < 3) {
                        return@fromCallable false
                    }

                    return@fromCallable true
                }
    }

    /**
     * Rebuilds the theme folder from the bundled asset named after the id, so theme 7 is unpacked
     * from 7.zip into the themes directory under 7.
     */
    private fun extractBuiltInTheme(themeId: Long): Single<Boolean> =
            Single
                    .fromCallable {
                        val themeDir = File(
                                ThemeStorage.themesDirectory(activity),
                                themeId.toString())

                        // Removing the old folder first means extraction starts from an empty
                        // directory and no stale files from an earlier copy remain.
                        if (themeDir.exists()) {
                            FileUtils.deleteDirectory(themeDir)
                        }

                        themeDir.mkdirs()

                        val themeArchiveName = "$themeId.zip"

                        ZipExtractor(
                                activity.assets.open(themeArchiveName),
                                themeDir).extract()

                        // Always true on return; a missing archive or a failed extraction throws
                        // instead and reaches the error handler in applyTheme.
                        return@fromCallable true
                    }


    /**
     * Named consumer used as the error callback in downloadTheme, so failures setting the
     * DOWNLOADING status are only logged under LOG_TAG.
     */
    private object DownloadErrorLogger : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            logError(t)
        }

        private fun logError(e: Throwable) {
            Log.e(LOG_TAG, "Error downloading theme.", e)
        }
    }
}
