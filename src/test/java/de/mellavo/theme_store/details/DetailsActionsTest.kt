/*
 * Drives DetailsActivity through buying, downloading, applying, rating, signing in and out, and
 * bus events, against the class-wide ThemeBackend inherited from ThemeBackendTest. Users come from
 * FirebaseAuth.getInstance().signIn, and each screen is opened through open(). Because the screen
 * works on io threads and the main looper, tests waitFor view texts or toasts to change.
 * downloaded and startDownload bring a theme to the extracted or downloading state first, and
 * signIn answers the sign-in activity's result. Teardown signs out, resets the Rx scheduler hooks
 * and points the url property back at the shared backend, since some tests redirect it.
 */
package de.mellavo.theme_store.details

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import backend.theme.ThemeBackend
import com.android.billingclient.api.BillingClient
import com.android.launcher3.icons.IconsHandler
import com.de.mellavo.launcher.LauncherApplication
import com.de.mellavo.launcher.theming.ThemeManager
import com.firebase.ui.auth.IdpResponse
import com.google.firebase.auth.FirebaseAuth
import de.mellavo.theme_store.R
import de.mellavo.theme_store.ThemeStorage
import de.mellavo.theme_store.data.models.LocalStoreItem
import de.mellavo.theme_store.data.models.StoreItem
import de.mellavo.theme_store.data.models.ThemeState.Status
import de.mellavo.theme_store.details.rating.RatingDialog
import de.mellavo.theme_store.ThemeBackendTest
import de.mellavo.theme_store.waitFor
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import jovic.milan.util.ZipExtractor
import kotlinx.android.synthetic.main.activity_theme_details.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class DetailsActionsTest : ThemeBackendTest() {
    @Before
    fun forgetTheOnboardingStart() = shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()

    @After
    fun tearDown() {
        FirebaseAuth.getInstance().signOut()
        // Tests that swap the io scheduler or point the property at their own backend are undone
        // here before the next test.
        RxJavaPlugins.reset()
        System.setProperty("theme.backend.url", backend.url())
    }

    @Test
    fun aSignedOutBuySignsInFirstThenAnUnpaidPurchaseFailsAndLeavesTheThemeUnpurchased() {
        val activity = open(11)
        // The price appearing shows the details have loaded before the click.
        waitFor { activity.priceTextView.text == "1.99 €" }
        activity.buyLayout.performClick()
        // While signed out, buy opens the sign-in screen for a result and shows no toast yet.
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowToast.getTextOfLatestToast())

        signIn(activity, "user-1", "Ada")
        // After sign-in, the purchase goes ahead without a recorded payment. It fails with this
        // message, and the theme stays unpurchased both on screen and on the server.
        waitFor { ShadowToast.getTextOfLatestToast() == "The purchase failed: The purchase of theme_11 was not completed." }
        val state = activity.viewModel.state.value!!
        assertFalse(state.themeDetails!!.purchased)
        assertFalse(state.isDownloading)
        assertEquals("Buy", activity.buyTextView.text)
        assertFalse(backend.hasPurchased(app(activity).appSettings.userId(), 11))
    }

    @Test
    fun aPaidPurchaseOffersTheDownloadAndIsReported() {
        // Records a purchase of the product theme_11, so the billing flow for item 11 succeeds.
        BillingClient.recordPurchaseForTest("theme_11")
        FirebaseAuth.getInstance().signIn("user-2")
        val activity = open(11)
        waitFor { activity.priceTextView.text == "1.99 €" }
        activity.buyLayout.performClick()
        waitFor { activity.buyAtSamsungTsTextView.text == "Download" }
        assertTrue(activity.viewModel.state.value!!.themeDetails!!.purchased)
        // The report to the server may arrive after the screen has updated, so it is waited for
        // separately.
        waitFor { backend.hasPurchased(app(activity).appSettings.userId(), 11) }
    }

    @Test
    fun onASamsungDeviceWithItsThemeStoreBuyOpensThatStore() {
        // The manufacturer and the installed store package are set up so the screen offers the
        // Samsung store for theme 15.
        ShadowBuild.setManufacturer("samsung")
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
                .installPackage(PackageInfo().apply { packageName = "com.samsung.android.themestore" })
        val activity = open(15)
        waitFor { activity.buyAtSamsungTsTextView.text == "Available at Samsung Themes" }
        activity.buyLayout.performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("themestore://ProductDetail/com.samsung.android.themes.forestpath",
                shadowOf(activity).nextStartedActivity.dataString)
        // The redirect for 15 is also reported to the backend.
        waitFor { backend.redirects().contains(15L) }
    }

    @Test
    fun aDownloadShowsItsProgressAndExtractsTheTheme() {
        val (activity, request) = startDownload("user-3", 10)
        // 600 of 1000 bytes is 60 percent, which is the progress the bar must show.
        shadowOf(request).apply { totalSize = 1000; bytesSoFar = 600; status = DownloadManager.STATUS_RUNNING }
        waitFor { activity.installProgressBar.progress == 60 }

        // The test fetches the zip from the request's uri itself and points the request at the
        // file before marking it successful.
        val zip = File(activity.cacheDir, "10.zip").apply { writeBytes(URL(shadowOf(request).uri.toString()).readBytes()) }
        request.setDestinationUri(Uri.fromFile(zip))
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        waitFor { activity.buyAtSamsungTsTextView.text == "Apply" }
        assertTrue(File(ThemeStorage.themesDirectory(activity), "10/appfilter.xml").exists())
    }

    @Test
    fun aFailedDownloadOrExtractionRollsBack() {
        val (activity, request) = startDownload("user-5", 10)
        // A failed download turns the button back to Download.
        shadowOf(request).status = DownloadManager.STATUS_FAILED
        waitFor { activity.buyAtSamsungTsTextView.text == "Download" }

        val (again, retry) = startDownload("user-5", 10)
        // A success whose destination file doesn't exist makes extraction fail: a toast appears
        // and the button returns to Download.
        retry.setDestinationUri(Uri.fromFile(File(again.cacheDir, "missing.zip")))
        shadowOf(retry).status = DownloadManager.STATUS_SUCCESSFUL
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("The theme download failed") == true }
        waitFor { again.buyAtSamsungTsTextView.text == "Download" }
    }

    @Test
    fun applyingPostsTheThemeRecordsItAndClosesAndBackWaitsMeanwhile() {
        val activity = downloaded("user-6", 10)
        // The single io thread blocks on the latch, so every io task queues behind it and the
        // screen stays in the applying state while back is pressed.
        val ioGate = CountDownLatch(1)
        val io = Executors.newSingleThreadExecutor().apply { execute { ioGate.await() } }
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.from(io) }
        activity.buyLayout.performClick()
        waitFor { activity.installTextView.text == "Applying theme…" }
        // Back during applying only shows a toast and doesn't finish the screen.
        activity.onBackPressed()
        assertEquals("Please wait, the theme is being applied.", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        // Releasing the latch lets the queued work run. The screen then finishes with RESULT_OK,
        // theme 10 is set and its 3 icon mappings are loaded.
        ioGate.countDown()
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(10L, ThemeManager.getThemeId())
        assertEquals(3, IconsHandler.getDontCreate().iconMapping.size)
    }

    @Test
    fun theIntegrityCheckWantsEveryFileAndThreeIconsAndABrokenReAppliedThemeFallsBack() {
        // Deleting either a listed file or one of the icons fails the check: the damaged-files
        // toast appears and the button goes back to Download.
        for (broken in listOf("drawable.xml", "icons/phone.png")) {
            val activity = downloaded("user-7", 10)
            File(ThemeStorage.themesDirectory(activity), "10/$broken").delete()
            activity.buyLayout.performClick()
            waitFor { ShadowToast.getTextOfLatestToast() == "The theme files are damaged. Please download the theme again." }
            waitFor { activity.buyAtSamsungTsTextView.text == "Download" }
        }

        // For a theme that is APPLIED and set in ThemeManager, re-applying with metadata.txt gone
        // falls back to id -1.
        val reApplied = downloaded("user-7", 10, Status.APPLIED)
        ThemeManager.setTheme(10)
        File(ThemeStorage.themesDirectory(reApplied), "10/metadata.txt").delete()
        reApplied.buyLayout.performClick()
        waitFor { ThemeManager.getThemeId() == -1L }
    }

    @Test
    fun ratingSignsInFirstThenSendsTheRatingAndRestoresItWhenSendingFails() {
        // This test uses its own backend, so stopping it later leaves the shared one running.
        // tearDown restores the property.
        val ratings = ThemeBackend(0)
        System.setProperty("theme.backend.url", ratings.url())
        ratings.purchase("user-8", 13)
        val activity = open(13)
        // One rating exists before the user's.
        waitFor { activity.textViewRatings.text == "1" }
        activity.linearLayoutRating.performClick()
        signIn(activity, "user-8", "Ben")

        rate(4)
        // With the new 4-star rating, the count is 2 and the average 3.5, so the earlier rating
        // must be 3: (3 + 4) / 2 = 3.5.
        waitFor { activity.textViewRatings.text == "2" && activity.ratingGivenTextView.text == "3.5" }
        // With this backend stopped, the 2-star rating can't be sent, and the user rating goes
        // back to 4.
        ratings.stop()
        activity.linearLayoutRating.performClick()
        rate(2)
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Your rating could not be saved") == true }
        assertEquals(4, activity.viewModel.state.value!!.themeDetails!!.userRating)
    }

    @Test
    fun ratingAnUnpurchasedThemeExplainsThatItIsNotBought() {
        FirebaseAuth.getInstance().signIn("user-9")
        val activity = open(11)
        waitFor { activity.priceTextView.text == "1.99 €" }
        activity.linearLayoutRating.performClick()
        // For a theme not purchased, the rating click shows an AlertDialog with this title.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Theme not bought yet", dialog.findViewById<TextView>(android.support.v7.appcompat.R.id.alertTitle)!!.text)
    }

    @Test
    fun theDrawerHeaderSignsInAlsoWhenTheThemesCantBeRefreshedAndOutAndAFailedSignInSaysSo() {
        // This backend is stopped once sign-in has started, so the theme refresh after sign-in
        // can't reach it, yet sign-in still completes.
        val offline = ThemeBackend(0)
        System.setProperty("theme.backend.url", offline.url())
        val activity = open(10)
        val username = activity.navigationView.getHeaderView(0).findViewById<TextView>(R.id.usernameText)
        username.performClick()
        offline.stop()
        signIn(activity, "user-10", "Cleo")
        assertFalse("the loading dialog is gone", ShadowDialog.getLatestDialog().isShowing)

        username.performClick()
        // Clicking the header while signed in shows an AlertDialog. Its positive button signs out,
        // and the header returns to Sign in.
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { username.text == "Sign in" }

        username.performClick()
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // A cancelled result carrying a failure response produces the Sign-in failed toast.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED,
                IdpResponse.signInFailureResultForTest())
        assertEquals("Sign-in failed.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun updateAndUninstallEventsForTheShownThemeChangeTheScreen() {
        val activity = downloaded("user-11", 10)
        val bus = app(activity).eventBus
        // The event carries the shown details with a new name, and the title follows it.
        bus.post(ThemeUpdateEvent(10, activity.viewModel.state.value!!.themeDetails!!.apply { name = "Aurora 2" }))
        waitFor { activity.titleTextView.text == "Aurora 2" }

        // The state is set to NOT_DOWNLOADED before the uninstall event. After the event, the
        // button reads Download and the theme folder is removed.
        activity.interactor.themeRepository.setThemeStatus(10, Status.NOT_DOWNLOADED).subscribeOn(Schedulers.io()).blockingAwait()
        bus.post(ThemeUninstallEvent(10))
        waitFor { activity.buyAtSamsungTsTextView.text == "Download" }
        waitFor { !File(ThemeStorage.themesDirectory(activity), "10").exists() }
    }

    /** The details screen of a catalogue item, opened as a store list opens it. */
    private fun open(id: Long): DetailsActivity {
        // Theme 10 gets partner 1 and every other id gets partner 2. The home image url points at
        // the shared backend.
        val item = LocalStoreItem(id = id, name = "Theme $id", type = StoreItem.Type.NORMAL, partnerId = if (id == 10L) 1 else 2,
                categoryId = -1, homeScreenImageUrl = backend.url() + "images/home.png")
        return Robolectric.buildActivity(DetailsActivity::class.java, Intent().putExtra("storeItem", item)).setup().get()
    }

    private fun app(activity: Activity) = activity.application as LauncherApplication

    /** A purchased theme of the signed-in user, its files extracted and its state as given. */
    private fun downloaded(user: String, id: Long, status: Status = Status.DOWNLOADED): DetailsActivity {
        FirebaseAuth.getInstance().signIn(user)
        backend.purchase(user, id)
        val activity = open(id)
        waitFor { activity.buyAtSamsungTsTextView.text == "Download" }
        val themeDir = File(ThemeStorage.themesDirectory(activity), id.toString()).apply { mkdirs() }
        // The theme's zip is extracted straight from the stubs folder rather than downloaded. The
        // given state then makes the button read Apply, or Re-apply when APPLIED.
        ZipExtractor(File("stubs/server/theme/themes/$id.zip").inputStream(), themeDir).extract()
        activity.interactor.themeRepository.setThemeStatus(id, status).subscribeOn(Schedulers.io()).blockingAwait()
        waitFor { activity.buyAtSamsungTsTextView.text == if (status == Status.APPLIED) "Re-apply" else "Apply" }
        return activity
    }

    /** Starts a purchased theme's download; returns the screen and its DownloadManager request. */
    private fun startDownload(user: String, id: Long): Pair<DetailsActivity, DownloadManager.Request> {
        FirebaseAuth.getInstance().signIn(user)
        backend.purchase(user, id)
        val activity = open(id)
        waitFor { activity.buyAtSamsungTsTextView.text == "Download" }
        val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Robolectric counts download ids from 0, which the screen takes for no download.
        manager.enqueue(DownloadManager.Request(Uri.parse(backend.url())))
        val downloads = shadowOf(manager)
        val previous = activity.viewModel.state.value!!.themeState!!.downloadId
        activity.buyLayout.performClick()
        // The new download id must be above 0 and differ from the id before the click, which tells
        // it apart from any earlier download.
        waitFor { activity.viewModel.state.value!!.themeState!!.downloadId.let { it > 0 && it != previous } }
        return Pair(activity, downloads.getRequest(activity.viewModel.state.value!!.themeState!!.downloadId))
    }

    /** Hands the sign-in screen's result back, with the user signed in by the FirebaseUI stand-in. */
    private fun signIn(activity: DetailsActivity, uid: String, name: String) {
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                IdpResponse.signInResultForTest(uid, name))
        // Sign-in counts as done once the drawer header shows the user's name.
        waitFor { activity.navigationView.getHeaderView(0).findViewById<TextView>(R.id.usernameText).text == name }
    }

    private fun rate(stars: Int) {
        // The rating dialog may appear only after sign-in or loading finishes, so it is waited for
        // before the stars are set and rate is clicked.
        waitFor { ShadowDialog.getLatestDialog() is RatingDialog && ShadowDialog.getLatestDialog().isShowing }
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<RatingBar>(R.id.ratingBar).rating = stars.toFloat()
        dialog.findViewById<Button>(R.id.rateButton).performClick()
    }
}
