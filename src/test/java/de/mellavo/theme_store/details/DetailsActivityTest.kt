/*
 * Drives DetailsActivity and the screens it leads to (drawer targets, FullscreenActivity,
 * ImprintActivity) under Robolectric, against the theme backend that ThemeBackendTest provides.
 * Each test opens a screen and polls with waitFor until asynchronous loading reaches the views,
 * then checks their text and visibility. Changes made outside the activity, such as ratings posted
 * through a separate API client or status writes to the theme repository, are run as RxJava calls
 * blocked on the io scheduler, and the test then waits for the open activity to show them. Sign-in
 * state lives in the FirebaseAuth singleton and so is shared across tests.
 */
package de.mellavo.theme_store.details

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.de.mellavo.launcher.injection.ApplicationModule
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import de.mellavo.theme_store.R
import de.mellavo.theme_store.ThemeBackendTest
import de.mellavo.theme_store.waitFor
import de.mellavo.theme_store.data.models.LocalStoreItem
import de.mellavo.theme_store.data.models.StoreItem
import de.mellavo.theme_store.data.models.ThemeState.Status
import de.mellavo.theme_store.details.fullscreen.FullscreenActivity
import de.mellavo.theme_store.details.imprint.ImprintActivity
import de.mellavo.theme_store.settings_screen.SettingsActivity2
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_theme_details.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DetailsActivityTest : ThemeBackendTest() {
    /**
     * FirebaseAuth is process-wide, so without this a user signed in by one test would carry into
     * the next test's drawer header and action label.
     */
    @After
    fun signOut() = FirebaseAuth.getInstance().signOut()

    @Test
    fun withoutAnExtraTheBundledThemeShowsAndACatalogueItemShowsAsTheServerGivesIt() {
        // setup() drives the activity through create, start and resume, so the views exist before
        // the first assertion.
        val bundled = Robolectric.buildActivity(DetailsActivity::class.java).setup().get()
        assertEquals("Classic", bundled.titleTextView.text)
        waitFor { bundled.copyrightTextView.text == "© 2024 Theme Store" }

        val aurora = open(LocalStoreItem(id = 10, name = "Aurora", partnerId = 1, categoryId = 1, currency = "EUR", price = 199))
        // The downloads count serves as the sign that the server's details have arrived; the
        // remaining fields are then asserted directly.
        waitFor { aurora.textViewDownloads.text == "1,520" }
        assertEquals("Aurora", aurora.titleTextView.text)
        assertEquals("© 2024 Nordlicht Studios", aurora.copyrightTextView.text)
        assertTrue(aurora.descriptionTextView.text.startsWith("Northern lights"))
        assertEquals("2", aurora.textViewRatings.text)
        assertEquals("4.5", aurora.ratingGivenTextView.text)
        assertEquals("Buy", aurora.buyTextView.text)
        assertEquals("1.99 €", aurora.priceTextView.text)
        assertEquals(View.VISIBLE, aurora.similarItemsLayout.visibility)

        // This client talks to the backend directly, outside any activity, so the ratings exist
        // before the Ocean screen loads.
        val api = ApplicationModule().provideThemeApi(Gson())
        // Each index becomes a distinct rater id, rater-0 to rater-3, so every star value counts
        // as its own rating for item 16.
        listOf(5, 5, 4, 4).forEachIndexed { rater, stars -> api.giveRating("rater-$rater", 16, stars).subscribeOn(Schedulers.io()).blockingGet() }
        val ocean = open(LocalStoreItem(id = 16, name = "Ocean", categoryId = 2))
        waitFor { ocean.textViewRatings.text == "5" }
        // The count is the wait condition; the average is then expected with one decimal place.
        assertEquals("an average of 4.4 shows as 4.4", "4.4", ocean.ratingGivenTextView.text)

        val desert = open(LocalStoreItem(id = 18, name = "Desert", partnerId = 1, categoryId = 2, currency = "EUR", price = 149))
        waitFor { desert.copyrightTextView.text == "© 2024 Nordlicht Studios" }
        for (view in listOf(desert.descriptionTextView, desert.textViewDownloads, desert.linearLayoutRating, desert.similarItemsLayout)) {
            assertEquals(View.GONE, view.visibility)
        }
    }

    @Test
    fun theDescriptionTogglesAndTheActionButtonFollowsTheThemesState() {
        FirebaseAuth.getInstance().signIn("user-1")
        backend.purchase("user-1", 10)
        val activity = open(LocalStoreItem(id = 10, name = "Aurora", partnerId = 1, categoryId = 1, currency = "EUR", price = 199))
        waitFor { activity.buyAtSamsungTsTextView.text == "Download" }

        // The arrow toggles the description, so two clicks return it to collapsed.
        activity.arrowImageView.performClick()
        assertTrue(activity.descriptionTextView.isExpanded())
        activity.arrowImageView.performClick()
        assertFalse(activity.descriptionTextView.isExpanded())

        // The repository is taken from the activity's own interactor, so status writes reach the
        // instance whose changes the activity shows.
        val repository = activity.interactor.themeRepository
        // DOWNLOADED maps to "Apply" and APPLIED to "Re-apply", and in both cases the button stays
        // visible.
        for ((status, label) in listOf(Status.DOWNLOADED to "Apply", Status.APPLIED to "Re-apply")) {
            repository.setThemeStatus(10, status).subscribeOn(Schedulers.io()).blockingAwait()
            waitFor { activity.buyAtSamsungTsTextView.text == label }
            assertEquals(View.VISIBLE, activity.buyLayout.visibility)
        }
        // DOWNLOADING swaps the button for a progress bar; buyLayout becomes INVISIBLE rather than
        // GONE, so it keeps its space in the layout.
        repository.setThemeStatus(10, Status.DOWNLOADING).subscribeOn(Schedulers.io()).blockingAwait()
        waitFor { activity.installProgressBar.visibility == View.VISIBLE }
        assertEquals(View.INVISIBLE, activity.buyLayout.visibility)
        assertEquals("Downloading theme…", activity.installTextView.text)
    }

    @Test
    fun theDrawerOpensSettingsAndImprintAndItsHeaderShowsTheUser() {
        val activity = Robolectric.buildActivity(DetailsActivity::class.java).setup().get()
        // The signed-out header is the first header view and offers "Sign in" in place of a name.
        val header = activity.navigationView.getHeaderView(0)
        assertEquals("Sign in", header.findViewById<TextView>(R.id.usernameText).text)

        activity.navigationView.menu.performIdentifierAction(R.id.settings, 0)
        // nextStartedActivity removes each intent as it is read, so every assertion checks the
        // intent started by the action just before it.
        assertEquals(SettingsActivity2::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.navigationView.menu.performIdentifierAction(R.id.imprint, 0)
        assertEquals(ImprintActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        FirebaseAuth.getInstance().signIn("user-2", "Anna")
        // A new activity is built after sign-in, and its header is expected to show the display
        // name passed to signIn.
        val signedIn = Robolectric.buildActivity(DetailsActivity::class.java).setup().get()
        assertEquals("Anna", signedIn.navigationView.getHeaderView(0).findViewById<TextView>(R.id.usernameText).text)
    }

    @Test
    fun aScreenshotOpensFullScreenWhereTapsHideAndShowTheBars() {
        val activity = open(LocalStoreItem(id = 10, name = "Aurora", partnerId = 1, categoryId = 1))
        // The screenshot click needs the lock-screen URL in the view model's details, so the test
        // waits until that URL starts with http.
        waitFor { activity.viewModel.state.value!!.themeDetails!!.lockScreenImageUrl!!.startsWith("http") }
        activity.lockscreenImage.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(FullscreenActivity::class.java.name, intent.component!!.className)
        // The same URL is handed to the full-screen activity under the imageUrlExtra key.
        assertEquals(activity.viewModel.state.value!!.themeDetails!!.lockScreenImageUrl, intent.getStringExtra("imageUrlExtra"))

        val fullscreen = Robolectric.buildActivity(FullscreenActivity::class.java, intent).setup().get()
        val image = fullscreen.findViewById<View>(R.id.bigImageView)
        // Advancing the main looper by 500 ms lets delayed work run; the bars are then expected to
        // be hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertFalse(fullscreen.supportActionBar!!.isShowing)
        image.performClick()
        // After the first tap, the bars show again once the looper has advanced; the second tap
        // hides them without any idling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(fullscreen.supportActionBar!!.isShowing)
        image.performClick()
        assertFalse(fullscreen.supportActionBar!!.isShowing)
    }

    @Test
    fun theImprintShowsItsTextAndLogoUnderItsToolbarOnceAlsoWhenRecreated() {
        // recreate() rebuilds the activity, and a single fragment afterwards shows that
        // re-creation does not add a second copy.
        val imprint = Robolectric.buildActivity(ImprintActivity::class.java).setup().recreate().get()
        // Flushes work posted to the main looper, so the fragment's views are in place before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, imprint.supportFragmentManager.fragments.size)
        assertEquals("Imprint", imprint.supportActionBar!!.title)
        assertTrue(imprint.findViewById<TextView>(R.id.infoTextView).text.startsWith("Launcher theme store"))
        // The logo arrives asynchronously, so its drawable is polled instead of asserted.
        waitFor { imprint.findViewById<ImageView>(R.id.logoImageView).drawable != null }
    }

    @Test
    fun aThemeThatCantBeLoadedShowsTheError() {
        // Item 99 is unknown to the backend, and the test expects the failure's 404 status to
        // reach the user as a toast.
        open(LocalStoreItem(id = 99, name = "Gone", type = StoreItem.Type.NORMAL))
        waitFor { ShadowToast.getTextOfLatestToast()?.contains("404") == true }
    }

    /** Opens the details of an item as a store list hands it on. */
    private fun open(item: LocalStoreItem): DetailsActivity = Robolectric.buildActivity(DetailsActivity::class.java,
            Intent().putExtra("storeItem", item.copy(homeScreenImageUrl = backend.url() + "images/home.png"))).setup().get()

}
