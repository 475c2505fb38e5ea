/*
 * Exercises StoreActivity and the fragments it swaps into fragmentContainer (start screen, see-all
 * grid, licensed partners and my themes), along with its intro slides and drawer, under
 * Robolectric against ThemeBackendTest's backend. The store reads its backend address from the
 * theme.backend.url system property, so a test can point it at a private ThemeBackend. Navigation
 * runs through drawer items, list taps and PartnerSelectedEvent posted on the activity's eventBus.
 * fragment reads whatever currently fills the container, and tests poll with waitFor because
 * content loads asynchronously. Local data is seeded by blocking on an io-scheduler Completable
 * before the activity is built.
 */
package de.mellavo.theme_store.store

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import backend.theme.ThemeBackend
import com.de.mellavo.launcher.injection.ApplicationModule
import com.firebase.ui.auth.SignInActivity
import com.google.firebase.auth.FirebaseAuth
import de.mellavo.theme_store.R
import de.mellavo.theme_store.data.models.PartnerStruct
import de.mellavo.theme_store.data.models.StoreItem
import de.mellavo.theme_store.data.models.StoreItemToCategoryMapping
import de.mellavo.theme_store.data.models.ThemeState
import de.mellavo.theme_store.data.models.ThemeState.Status
import de.mellavo.theme_store.details.DetailsActivity
import de.mellavo.theme_store.details.imprint.ImprintActivity
import de.mellavo.theme_store.settings_screen.SettingsActivity2
import de.mellavo.theme_store.settings_screen.data_privacy_screen.DataPrivacyActivity
import de.mellavo.theme_store.settings_screen.therms_and_conditions_screen.ThermsAndConditionsActivity
import de.mellavo.theme_store.store.my_themes.MyThemesFragment
import de.mellavo.theme_store.store.official_licensed_partners_screen.OfficialLicensedPartnersFragment
import de.mellavo.theme_store.store.official_licensed_partners_screen.PartnersRecyclerAdapter
import de.mellavo.theme_store.store.see_all.SeeAllFragment
import de.mellavo.theme_store.store.start_screen.StartScreenFragment
import de.mellavo.theme_store.ThemeBackendTest
import de.mellavo.theme_store.waitFor
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StoreActivityTest : ThemeBackendTest() {
    /**
     * Signing out and restoring the shared backend URL keep one test's user and private backend
     * from leaking into the next test.
     */
    @After
    fun tearDown() {
        FirebaseAuth.getInstance().signOut()
        System.setProperty("theme.backend.url", backend.url())
    }

    @Test
    fun theStartScreenShowsTheHomeOpensAThemeAndReloadsOnPull() {
        // A separate backend gives this test one that it can stop without affecting the shared
        // one.
        val home = ThemeBackend(0)
        System.setProperty("theme.backend.url", home.url())
        val store = Robolectric.buildActivity(StoreActivity::class.java).setup().get()
        val list = store.findViewById<RecyclerView>(R.id.startRecyclerView)
        // The start list is expected to have six rows with these view types in this order, the
        // middle three sharing one type.
        waitFor { list.adapter!!.itemCount == 6 }
        assertEquals(listOf(100, 300, 200, 200, 200, 400), (0 until 6).map { list.adapter!!.getItemViewType(it) })
        val featured = store.findViewById<RecyclerView>(R.id.featuredRecyclerView)
        assertEquals(3, featured.adapter!!.itemCount)
        // Scrolling to row 2 makes RecyclerView bind it, so the nested category list it holds is
        // in the view tree.
        list.scrollToPosition(2)
        waitFor { store.findViewById<RecyclerView>(R.id.categoryRecyclerView) != null }
        val popular = store.findViewById<RecyclerView>(R.id.categoryRecyclerView)
        assertEquals(5, popular.adapter!!.itemCount)
        assertEquals("Popular", store.findViewById<TextView>(R.id.categoryNameText).text)

        // Tapping the first popular theme starts DetailsActivity with that item, id 10, parcelled
        // under the storeItem extra.
        popular.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val details = shadowOf(store).nextStartedActivity
        assertEquals(DetailsActivity::class.java.name, details.component!!.className)
        assertEquals(10L, (details.getParcelableExtra("storeItem") as de.mellavo.theme_store.data.models.LocalStoreItem).id)

        val start = fragment(store) as StartScreenFragment
        // Once the backend has stopped, a refresh must fail, and the toast is expected to carry
        // the loopback address it tried.
        home.stop()
        start.onRefreshListener.onRefresh()
        waitFor { ShadowToast.getTextOfLatestToast()?.contains("127.0.0.1") == true }
    }

    @Test
    fun seeAllPagesAfterTheLastItemRefreshesAndSaysWhenAPartnerHasNoThemes() {
        // A cached home whose first category holds only its first three themes.
        val database = ApplicationModule().provideAppDatabase(RuntimeEnvironment.getApplication())
        // Seeds themes 10 to 12 into category 1 named Popular, with theme 10 marked FEATURED, all
        // written off the main thread before the store reads them.
        Completable.fromAction {
            val items = (10L..12L).map { StoreItem(id = it, name = "Theme $it") }
            database.storeItemDao().insertAll(items)
            database.storeItemToCategoryMappingDao().insertAll(StoreItemToCategoryMapping.extract(1, items))
            database.storeItemToTypeMappingDao().insertAll(listOf(de.mellavo.theme_store.data.models.StoreItemToTypeMapping(10,
                    de.mellavo.theme_store.data.models.StoreItemToTypeMapping.DownloadedViaType.FEATURED)))
            database.categoryDao().insertAll(listOf(de.mellavo.theme_store.data.models.Category(1, "Popular")))
        }.subscribeOn(Schedulers.io()).blockingAwait()
        database.close()

        FirebaseAuth.getInstance().signIn("user-20")
        val store = Robolectric.buildActivity(StoreActivity::class.java).setup().get()
        waitFor { store.findViewById<View>(R.id.seeAllButton) != null }
        store.findViewById<View>(R.id.seeAllButton).performClick()
        // The grid first shows the three cached themes of the category.
        waitFor { fragment(store) is SeeAllFragment && grid(store)?.adapter?.itemCount == 3 }

        val seeAll = fragment(store) as SeeAllFragment
        seeAll.viewModel.loadMore()
        // loadMore fetches the next page from the backend, growing the grid from 3 to 5 items.
        waitFor { grid(store)!!.adapter!!.itemCount == 5 }
        seeAll.reloadContent()
        // A reload is only judged once loading has stopped; the count must then still be 5, so
        // reloaded items replace the old ones and are not appended.
        waitFor { seeAll.viewModel.isLoading.value == false }
        assertEquals(5, grid(store)!!.adapter!!.itemCount)

        // Partner 3 has no themes, so selecting it shows an info text naming the partner instead
        // of a grid.
        store.eventBus.post(de.mellavo.theme_store.store.official_licensed_partners_screen.PartnersRecyclerAdapter
                .PartnerSelectedEvent(de.mellavo.theme_store.data.models.PartnerStruct(3, "Kaffeehaus Design")))
        waitFor { store.findViewById<TextView>(R.id.infoText)?.text == "Kaffeehaus Design has no themes in the store yet." }
    }

    @Test
    fun myThemesListsTheUsersThemesByStateAndIsEmptySignedOut() {
        val signedOut = Robolectric.buildActivity(StoreActivity::class.java).setup().get()
        openDrawerItem(signedOut, R.id.my_themes)
        // Signed out, the my-themes screen shows its no-content layout.
        waitFor { signedOut.findViewById<View>(R.id.noContentLayout)?.visibility == View.VISIBLE }

        FirebaseAuth.getInstance().signIn("user-21")
        // Four owned themes each get a different stored status, and the rows are expected to list
        // them in this order with the labels Apply, Applied, "Downloading…" and Download.
        val states = mapOf(10L to Status.DOWNLOADED, 13L to Status.APPLIED, 15L to Status.DOWNLOADING, 17L to Status.NOT_DOWNLOADED)
        states.keys.forEach { backend.purchase("user-21", it) }
        val database = ApplicationModule().provideAppDatabase(RuntimeEnvironment.getApplication())
        Completable.fromAction { states.forEach { (id, status) -> database.themeStateDao().setStatus(id, status) } }
                .subscribeOn(Schedulers.io()).blockingAwait()
        database.close()
        val store = Robolectric.buildActivity(StoreActivity::class.java).setup().get()
        openDrawerItem(store, R.id.my_themes)
        // The list is looked up afresh on each call because swapping fragments replaces the view
        // that holds it.
        val themes = { store.findViewById<RecyclerView>(R.id.themesRecyclerView) }
        waitFor { fragment(store) is MyThemesFragment && themes()?.adapter?.itemCount == 4 }
        // Row 3 has to be bound before its label can be read, so its view holder is polled first.
        waitFor { themes()!!.findViewHolderForAdapterPosition(3) != null }
        assertEquals(listOf("Apply", "Applied", "Downloading…", "Download"), (0 until 4).map {
            themes()!!.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.applyButton).text.toString()
        })
        themes()!!.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(DetailsActivity::class.java.name, shadowOf(store).nextStartedActivity.component!!.className)

        (fragment(store) as MyThemesFragment).onRefreshListener.onRefresh()
        // After a refresh, the list is visible again and still holds all four themes.
        waitFor { store.findViewById<SwipeRefreshLayout>(R.id.themesSwipeRefreshLayout).visibility == View.VISIBLE }
        assertEquals(4, themes()!!.adapter!!.itemCount)
    }

    @Test
    fun theLicensedPartnersShowAHeaderAndThePartnersAndATapShowsThePartnersThemes() {
        val store = Robolectric.buildActivity(StoreActivity::class.java).setup().get()
        val list = store.findViewById<RecyclerView>(R.id.startRecyclerView)
        waitFor { list.adapter!!.itemCount == 6 }
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val partners = { store.findViewById<RecyclerView>(R.id.partnersRecyclerView) }
        // The partners list holds four entries, with the first partner at position 1.
        waitFor { fragment(store) is OfficialLicensedPartnersFragment && partners()?.adapter?.itemCount == 4 }
        waitFor { partners()!!.findViewHolderForAdapterPosition(1) != null }
        assertEquals("Nordlicht Studios", partners()!!.findViewHolderForAdapterPosition(1)!!.itemView
                .findViewById<TextView>(R.id.partnerNameText).text)

        partners()!!.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Selecting a partner opens the see-all screen titled with the partner's name, and its
        // grid then shows four themes.
        waitFor { fragment(store) is SeeAllFragment && (fragment(store) as SeeAllFragment).getToolbar().title == "Nordlicht Studios" }
        waitFor { grid(store)?.adapter?.itemCount == 4 }
    }

    @Test
    fun aScreenLeftForAnotherObservesItsViewModelAgainOnlyWhenItsViewComesBack() {
        val store = Robolectric.buildActivity(StoreActivity::class.java).setup().get()
        val list = store.findViewById<RecyclerView>(R.id.startRecyclerView)
        waitFor { list.adapter!!.itemCount == 6 }
        val start = fragment(store) as StartScreenFragment
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        waitFor { fragment(store) is OfficialLicensedPartnersFragment }
        val partners = fragment(store) as OfficialLicensedPartnersFragment
        val nordlicht = PartnersRecyclerAdapter.PartnerSelectedEvent(PartnerStruct(1, "Nordlicht Studios"))
        store.eventBus.post(nordlicht)
        waitFor { fragment(store) is SeeAllFragment }
        val seeAll = fragment(store) as SeeAllFragment
        openDrawerItem(store, R.id.my_themes)
        waitFor { fragment(store) is MyThemesFragment }
        val myThemes = fragment(store) as MyThemesFragment
        store.eventBus.post(nordlicht)
        // The identity check makes sure a new SeeAllFragment replaced the one seen earlier rather
        // than matching it.
        waitFor { fragment(store) is SeeAllFragment && fragment(store) !== seeAll }

        // Every screen left behind must hold no LiveData observers, showing that observation ends
        // when a fragment's view goes away.
        assertTrue(listOf(start.viewModel.state, partners.viewModel.state, partners.viewModel.messages, seeAll.viewModel.state,
                seeAll.viewModel.message, seeAll.viewModel.isLoading, myThemes.viewModel.state, myThemes.viewModel.errors)
                .none { it.hasObservers() })
        store.onBackPressed()
        waitFor { fragment(store) === myThemes }
        // Going back restores the my-themes fragment, whose state is observed again once its view
        // returns.
        assertTrue(myThemes.viewModel.state.hasObservers())
    }

    @Test
    fun theIntroSlidesShowOnceWithTheirLinksAndButtons() {
        val store = Robolectric.buildActivity(StoreActivity::class.java).setup().get()
        val slides = store.findViewById<View>(R.id.slidesLayout)
        val pager = store.findViewById<android.support.v4.view.ViewPager>(R.id.slidesViewPager)
        assertEquals(View.VISIBLE, slides.visibility)

        slideButton(store, R.id.slide0ContinueButton)
        waitFor { pager.currentItem == 1 }
        val text = store.findViewById<TextView>(R.id.contentTextView).text as Spanned
        // The second slide's text carries clickable links; zip pairs the first with terms and the
        // second with privacy, and ignores any extra spans.
        val links = text.getSpans(0, text.length, ClickableSpan::class.java)
        for ((link, screen) in links.zip(listOf(ThermsAndConditionsActivity::class.java, DataPrivacyActivity::class.java))) {
            link.onClick(store.findViewById(R.id.contentTextView))
            assertEquals(screen.name, shadowOf(store).nextStartedActivity.component!!.className)
        }
        slideButton(store, R.id.slide1ContinueButton)
        waitFor { pager.currentItem == 2 }
        slideButton(store, R.id.slide2YesButton)
        waitFor { slides.visibility == View.GONE }
        // The yes button hides the slides and starts the sign-in activity for a result.
        assertEquals(SignInActivity::class.java.name, shadowOf(store).nextStartedActivityForResult.intent.component!!.className)

        val again = Robolectric.buildActivity(StoreActivity::class.java).setup().get()
        // A second store activity keeps the slides hidden, so having seen them is remembered
        // beyond the first activity.
        assertEquals(View.GONE, again.findViewById<View>(R.id.slidesLayout).visibility)
    }

    @Test
    fun theDrawerOpensTheImprintAndTheSettings() {
        val store = Robolectric.buildActivity(StoreActivity::class.java).setup().get()
        openDrawerItem(store, R.id.imprint)
        assertEquals(ImprintActivity::class.java.name, shadowOf(store).nextStartedActivity.component!!.className)
        openDrawerItem(store, R.id.settings)
        assertEquals(SettingsActivity2::class.java.name, shadowOf(store).nextStartedActivity.component!!.className)
    }

    /**
     * Returns whichever fragment currently fills the container, or null if none has been added
     * yet.
     */
    private fun fragment(store: StoreActivity) = store.supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    /**
     * Nullable because the screenshots grid is absent from the hierarchy while other screens are
     * shown.
     */
    private fun grid(store: StoreActivity): RecyclerView? = store.findViewById(R.id.screenshotsRecyclerView)

    private fun openDrawerItem(store: StoreActivity, id: Int) {
        // performIdentifierAction runs the menu item's handler as if it had been chosen, without
        // the drawer being opened.
        store.findViewById<android.support.design.widget.NavigationView>(R.id.navigationView).menu.performIdentifierAction(id, 0)
    }

    /** Taps a slide's button, shown on the current page of the intro slides. */
    private fun slideButton(store: StoreActivity, id: Int) {
        // The button may not be in the hierarchy yet right after the pager moves, so the lookup is
        // polled before the click.
        waitFor { store.findViewById<View>(id) != null }
        store.findViewById<View>(id).performClick()
    }
}
