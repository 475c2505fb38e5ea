/*
 * Exercises StoreRepository against a ThemeBackend and a Room AppDatabase, both built fresh for
 * each test from the ApplicationModule providers. Data flows from the backend through the
 * repository into the database. The tests read it back through the repository's observables and
 * processors, or by querying the DAOs directly. Stopping the backend partway through a test shows
 * which results come from the cache. Room work runs on an io thread through io(), and the main
 * looper must be idled before processor values are read.
 */
package de.mellavo.theme_store.data

import android.app.Application
import android.os.Looper
import backend.theme.ThemeBackend
import com.de.mellavo.launcher.injection.ApplicationModule
import com.google.firebase.auth.FirebaseAuth
import de.mellavo.theme_store.data.local.AppDatabase
import de.mellavo.theme_store.data.models.BannerToAction
import de.mellavo.theme_store.data.models.StoreItem
import de.mellavo.theme_store.data.models.StoreItemToCategoryMapping
import de.mellavo.theme_store.data.models.StoreItemToTypeMapping
import de.mellavo.theme_store.data.models.StoreItemToTypeMapping.DownloadedViaType
import de.mellavo.theme_store.data.models.ThemeState
import de.mellavo.theme_store.data.models.ThemeState.Status
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StoreRepositoryTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * Each test gets its own backend and database, unlike the classes that extend
     * ThemeBackendTest.
     */
    private lateinit var backend: ThemeBackend
    private lateinit var database: AppDatabase
    private lateinit var repository: StoreRepository

    @Before
    fun setUp() {
        backend = ThemeBackend(0)
        // The url property is set before the providers below run, and it is cleared again in
        // tearDown.
        System.setProperty("theme.backend.url", backend.url())
        val module = ApplicationModule()
        val gson = module.provideGson()
        database = module.provideAppDatabase(context)
        repository = module.provideStoreRepository(context, gson, module.provideThemeApi(gson), database,
            module.provideBannerPreferences(context, gson), module.provideFirebaseAuth())
    }

    @After
    fun tearDown() {
        // FirebaseAuth.getInstance() is shared, so signing out keeps one test's signed-in user
        // from leaking into the next.
        FirebaseAuth.getInstance().signOut()
        backend.stop()
        database.close()
        System.clearProperty("theme.backend.url")
    }

    @Test
    fun theHomeScreenComesFromTheServerThenFromTheCache() {
        // The first call fills the cache from the server. With the backend stopped, the second
        // call can only be answered from the database, and the loop asserts that both give the
        // same home screen.
        val fromServer = io { repository.observeHomeScreen().blockingGet() }
        backend.stop()
        val fromCache = io { repository.observeHomeScreen().blockingGet() }

        for (home in listOf(fromServer, fromCache)) {
            assertEquals(listOf(10L, 13L, 15L), home.first!!.map { it.id })
            assertEquals(BannerToAction.Action.LICENSED_PARTNERS, home.second!!.action)
            assertEquals("the empty category 4 is left out", listOf(1L, 2L, 3L), home.third!!.map { it.id })
            assertEquals(listOf(10L, 11L, 12L, 13L, 14L), home.third!![0].items.map { it.id })
            // Every item of the first category carries categoryId 1, including on the cached path.
            assertTrue(home.third!![0].items.all { it.categoryId == 1L })
            assertEquals(17L, home.fourth!!.storeItem.id)
        }
    }

    @Test
    fun categoryAndPartnerPagesReachTheirProcessors() {
        FirebaseAuth.getInstance().signIn("user-1")
        // test() subscribes now and records every later emission. values().last() is the list
        // after the latest refresh.
        val category = repository.getCategoryProcessor(1).test()
        // Asking for category 1 after item 12 yields the items past it, 13 and 14.
        io { repository.refreshCategoryItems(1, 12).blockingAwait() }
        idleMainLooper()
        assertEquals(listOf(13L, 14L), category.values().last().map { it.id })

        io { repository.refreshCategoryItems(1, -1).blockingAwait() }
        idleMainLooper()
        assertEquals("a page is appended", listOf(13L, 14L, 13L, 14L), category.values().last().map { it.id })

        io { repository.refreshCategoryRemote(1).blockingAwait() }
        idleMainLooper()
        assertEquals("a refresh replaces", listOf(10L, 11L, 12L, 13L, 14L), category.values().last().map { it.id })

        val partner = repository.getThemeItemProcessor(2).test()
        io { repository.refreshThemeItems(2, 13).blockingAwait() }
        io { repository.refreshThemeItemsRemote(2).blockingAwait() }
        idleMainLooper()
        // The partner processor records two emissions: the page after 13 (15, 17, 20), then the
        // remote refresh, which has 13 at its head.
        assertEquals(listOf(listOf(15L, 17L, 20L), listOf(13L, 15L, 17L, 20L)), partner.values().map { list -> list.map { it.id } })
    }

    @Test
    fun partnersComeFromTheCacheThenFromTheServer() {
        // toList gathers every emission until completion: first the empty cache, then the server's
        // partners.
        val first = io { repository.observePartners().toList().blockingGet() }
        assertEquals(listOf(emptyList(), listOf(1L, 2L, 3L)), first.map { list -> list.map { it.id } })

        backend.stop()
        // With the server stopped, the first emission is the partners cached by the earlier call.
        assertEquals(listOf(1L, 2L, 3L), io { repository.observePartners().blockingFirst() }.map { it.id })
    }

    @Test
    fun purchasedItemsComeWithTheirStatesForASignedInUserOnly() {
        val processor = repository.getAllThemesProcessor().test()
        // While signed out, the refresh emits nothing to the processor.
        io { repository.refreshStoreItems(-1).blockingAwait() }
        idleMainLooper()
        processor.assertNoValues()

        FirebaseAuth.getInstance().signIn("user-1")
        backend.purchase("user-1", 10)
        backend.purchase("user-1", 13)
        // Only theme 13 has a stored state. Theme 10 has none, yet the result pairs it with
        // NOT_DOWNLOADED.
        io { database.themeStateDao().insert(ThemeState(13, 7, Status.DOWNLOADED)) }
        io { repository.refreshStoreItems(-1).blockingAwait() }
        idleMainLooper()

        val purchased = processor.values().single()
        assertEquals(listOf(10L, 13L), purchased.map { it.second.id })
        assertEquals(listOf(Status.NOT_DOWNLOADED, Status.DOWNLOADED), purchased.map { it.first.status })
        assertTrue(purchased.all { it.second.purchased })
    }

    @Test
    fun themeDetailsComeWithRelatedItemsAndBuiltInThemesUseTheAssets() {
        // As the details screen asks: theme id, its category, its partner, its type.
        val byPartner = io { repository.observeThemeDetails(13, 1, 2, StoreItem.Type.ANIMATED).toList().blockingGet() }.single()
        // Any entry for theme 13 itself is filtered out before comparing.
        assertEquals(listOf(15L, 17L, 20L), byPartner.second.map { it.id }.filter { it != 13L })

        val fromServer = io { repository.observeThemeDetails(19, 3, -1, StoreItem.Type.NORMAL).toList().blockingGet() }.single()
        assertEquals(19L, fromServer.first.id)
        assertTrue(fromServer.second.map { it.id }.containsAll(listOf(20L, 21L)))

        // Theme 19 is now cached from the previous call, so toList gathers two emissions, with the
        // cached one first.
        val both = io { repository.observeThemeDetails(19, 3, -1, StoreItem.Type.NORMAL).toList().blockingGet() }
        assertEquals("cached first, then the server's", 2, both.size)
        assertEquals(listOf(20L, 21L), both[0].second.map { it.id })

        // For a built-in theme, the last emission's images point at the app assets, and its
        // observed state is DOWNLOADED.
        val builtIn = io { repository.observeThemeDetails(12, 1, -1, StoreItem.Type.BUILT_IN).toList().blockingGet() }.last().first
        assertEquals("file:///android_asset/homescreen.jpg", builtIn.homeScreenImageUrl)
        assertEquals("file:///android_asset/wallpaper.jpg", builtIn.homeScreenWallpaperImageUrl)
        assertEquals(Status.DOWNLOADED, io { repository.observeThemeState(12, StoreItem.Type.BUILT_IN).blockingFirst() }.status)
    }

    @Test
    fun aRatingStoresTheServersCountAndAverageAndNeedsASignedInUser() {
        // submitRating throws as soon as it is called when no user is signed in, before any stream
        // is subscribed. Reaching the throw here means it returned instead.
        try {
            repository.submitRating(10, 5)
            throw AssertionError("signed out users can't rate")
        } catch (expected: IllegalStateException) {
        }

        FirebaseAuth.getInstance().signIn("user-1")
        // Loading the details first puts row 10 in the database for the rating to update.
        io { repository.observeThemeDetails(10, 1, 1, StoreItem.Type.NORMAL).blockingLast() }
        // The result is the server's count and average: 3 ratings averaging 14/3, about 4.67.
        assertEquals(Pair(3, 14f / 3), io { repository.submitRating(10, 5).blockingGet() })

        // Read twice, with another query run in between, as a retry reads it again.
        val details = database.themeDetailsDao().getById(10)
        io { details.blockingGet().also { database.themeDetailsDao().isPurchased(11) } }
        val stored = io { details.blockingGet() }
        assertEquals(5, stored.userRating)
        assertEquals(3, stored.numberOfRatings)
        assertEquals(14f / 3, stored.averageRating, 0.001f)
    }

    @Test
    fun themeStatesFollowApplyingDownloadingAndPurchasing() {
        val states = database.themeStateDao()
        io {
            // After 11 is set to APPLIED, 10 is back to DOWNLOADED, so only one of the two holds
            // APPLIED.
            listOf(10L, 11L).forEach { states.insert(ThemeState(it, -1, Status.DOWNLOADED)) }
            repository.setThemeStatus(10, Status.APPLIED).blockingAwait()
            repository.setThemeStatus(11, Status.APPLIED).blockingAwait()
        }
        assertEquals(listOf(Status.DOWNLOADED, Status.APPLIED), io { states.getByIds(listOf(10, 11)) }.map { it.status })

        io {
            states.insert(ThemeState(14, -1, Status.NOT_DOWNLOADED))
            // updateThemeState links theme 14 to download id 4711, and applyThemeStatus then
            // reaches theme 14 through that id.
            repository.updateThemeState(14, 4711)
            repository.applyThemeStatus(4711, Status.DOWNLOADING).blockingAwait()
        }
        assertEquals(ThemeState(14, 4711, Status.DOWNLOADING), io { states.observe(14).blockingFirst() })

        // Loads the details of 14 into the cache so that isPurchased has a row to read.
        io { repository.observeThemeDetails(14, 1, -1, StoreItem.Type.PERSONALIZED).blockingLast() }
        assertFalse(io { database.themeDetailsDao().isPurchased(14) })
        io { repository.setThemePurchased(14).blockingAwait() }
        assertTrue(io { database.themeDetailsDao().isPurchased(14) })
        assertEquals("a purchase leaves the download as it is", Status.DOWNLOADING, io { states.observe(14).blockingFirst() }.status)
    }

    @Test
    fun refreshingEverythingWipesTheCachesAndReloadsTheHomeScreen() {
        io { repository.observeThemeDetails(10, 1, 1, StoreItem.Type.NORMAL).blockingLast() }
        // The refresh deletes the cached details of 10. Yet after the server stops, the home
        // screen is still read from the database.
        io { repository.refreshAllThemes().blockingAwait() }

        assertTrue(io { database.themeDetailsDao().getById(10).isEmpty.blockingGet() })
        backend.stop()
        assertEquals(listOf(10L, 13L, 15L), io { repository.observeHomeScreen().blockingGet() }.first!!.map { it.id })
    }

    @Test
    fun cachedPurchasesWithoutAStateCantBePaired() {
        FirebaseAuth.getInstance().signIn("user-1")
        io {
            // Two items are cached as purchased, but only 10 has a state, so 11 can't be paired.
            database.storeItemDao().insertAll(listOf(StoreItem(id = 10), StoreItem(id = 11)))
            database.storeItemToTypeMappingDao().insertAll(listOf(StoreItemToTypeMapping(10, DownloadedViaType.PURCHASED),
                StoreItemToTypeMapping(11, DownloadedViaType.PURCHASED)))
            database.themeStateDao().insert(ThemeState(10, -1, Status.DOWNLOADED))
        }
        // Completable.blockingGet returns the error as its value instead of throwing it.
        val error = io { repository.refreshStoreItems(-1).blockingGet() }
        assertTrue(error is IllegalArgumentException)
    }

    @Test
    fun theStoreItemQueriesSelectTheRightRows() {
        val items = database.storeItemDao()
        io {
            // Items 30, 31 and 32 get partner 5; items 33, 34 and 35 get partner 6.
            items.insertAll((30L..35L).map { StoreItem(id = it, partnerId = if (it < 33) 5 else 6) })
            // getTop(3) returns 30, 31 and 32, and all three are mapped to category 7.
            database.storeItemToCategoryMappingDao().insertAll(StoreItemToCategoryMapping.extract(7, items.getTop(3).blockingGet()))
            database.storeItemToCategoryMappingDao().insertAll(StoreItemToCategoryMapping.extract(8, listOf(StoreItem(id = 35))))
            database.storeItemToTypeMappingDao().insertAll(StoreItemToTypeMapping.extract(listOf(StoreItem(id = 34)), DownloadedViaType.FEATURED))
        }
        // In category 7, the items after 30 are 31 and 32.
        assertEquals(listOf(31L, 32L), io { items.getByCategoryAfter(7, 30, 10).blockingGet() }.map { it.id })
        // Related by category leaves out the item asked about: 31 gives 30 and 32.
        assertEquals(listOf(30L, 32L), io { items.getRelatedByCategory(31, 7, 10).blockingGet() }.map { it.id })
        assertEquals(listOf(33L, 35L), io { items.getRelatedByPartner(34, 6, 10).blockingGet() }.map { it.id })
        // Items found by partner carry categoryId -1.
        assertEquals(listOf(-1L, -1L), io { items.getRelatedByPartner(34, 6, 10).blockingGet() }.map { it.categoryId })
        assertEquals(listOf(34L), io { items.getFeatured().blockingGet() }.map { it.id })
        assertEquals(listOf(30L), io { items.getCategoryPreview(7, 1) }.map { it.id })

        // Deleting the mappings of category 7 empties that category and leaves category 8 as it
        // was.
        io { database.storeItemToCategoryMappingDao().deleteByCategory(7) }
        assertTrue(io { items.getByCategory(7, 10).blockingGet() }.isEmpty())
        assertEquals(listOf(35L), io { items.getByCategory(8, 10).blockingGet() }.map { it.id })
    }

    private fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

    /** Room refuses the main thread, which is the test's: the work runs on an io thread. */
    private fun <T> io(work: () -> T): T = Single.fromCallable(work).subscribeOn(Schedulers.io()).blockingGet()
}
