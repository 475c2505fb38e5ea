/*
 * Serves theme store data by pairing a local database cache with a remote API, mostly through
 * RxJava chains that read cached rows first and then fall back to, or follow with, a network
 * request whose results are written back to the database. Paged lists of purchased items,
 * categories and partners are also pushed into long-lived processors: one for all themes, and one
 * per category or partner id. Callers get these through the get…Processor methods, and the refresh
 * methods append to them or replace their content on the main thread. Each save of store items
 * also inserts a NOT_DOWNLOADED theme state row per item, so later state lookups and pairing can
 * find one. The signed-in user is read from FirebaseAuth on every call; without one, some methods
 * return an empty Completable, others throw and others send a null user id.
 */
package de.mellavo.theme_store.data

import android.content.Context
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import de.mellavo.theme_store.data.api.ThemeApi
import de.mellavo.theme_store.data.local.AppDatabase
import de.mellavo.theme_store.data.local.BannerPreferences
import de.mellavo.theme_store.data.models.BannerToAction
import de.mellavo.theme_store.data.models.BannerToStoreItem
import de.mellavo.theme_store.data.models.LocalCategory
import de.mellavo.theme_store.data.models.LocalStoreItem
import de.mellavo.theme_store.data.models.PartnerStruct
import de.mellavo.theme_store.data.models.StoreItem
import de.mellavo.theme_store.data.models.StoreItemToCategoryMapping
import de.mellavo.theme_store.data.models.StoreItemToTypeMapping
import de.mellavo.theme_store.data.models.ThemeDetails
import de.mellavo.theme_store.data.models.ThemeState
import de.mellavo.theme_store.data.processors.AllThemesProcessor
import de.mellavo.theme_store.data.processors.CategoryProcessor
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import jovic.milan.utils.LocaleUtils
import jovic.milan.utils.Quadruple
import java.util.Hashtable

/**
 * Stores no data itself beyond the processor references; every method reads or writes through
 * appDatabase, apiService or storePreferences, and the current user is looked up per call rather
 * than kept, so a sign-out takes effect on the next call.
 */
class StoreRepository(private val appContext: Context,
                      private val gson: Gson,
                      private val apiService: ThemeApi,
                      private val appDatabase: AppDatabase,
                      private val storePreferences: BannerPreferences,
                      private val firebaseAuth: FirebaseAuth) {

    /**
     * Created lazily by getAllThemesProcessor and dropped by clearAllThemesCache; while it is
     * null, notifyAllThemesProcessor and notifyAllThemesChanged do nothing, so refreshes still
     * write to the database but push to no one.
     */
    private var allThemesProcessor: AllThemesProcessor? = null
    /**
     * Keyed by category id. An entry exists from the first getCategoryProcessor call for an id
     * until clearCategoryProcessor, and only ids with an entry receive pushed pages. Hashtable
     * accepts no null keys or values.
     */
    private val categoryProcessors = Hashtable<Long, CategoryProcessor>(2) // 2 is the initial capacity, will correctly scale itself if more items are added
    /**
     * Keyed by partner id; filled by getThemeItemProcessor and emptied per id by
     * clearThemeItemProcessor, with the same push rule as categoryProcessors.
     */
    private val themeItemProcessors = Hashtable<Long, CategoryProcessor>(2) // 2 is the initial capacity, will correctly scale itself if more items are added

    companion object {
        // Preview size for category rows on the home screen and for related-item lists on the
        // details screen; a public, non-const val, so other classes can read it.
        val SMALL_PAGE_SIZE = 15
        // Page size of every paged database and API request for purchased, category and partner
        // lists; a page boundary is given by the id of the last loaded item.
        private const val PAGE_SIZE = 40
        // Log tag for the retry messages in observeThemeDetails.
        private const val TAG = "b"

        // Removes categories whose items list is empty, changing and returning the same list
        // rather than a copy.
        private fun removeEmptyCategories(categories: MutableList<LocalCategory>): MutableList<LocalCategory> {
            var categoryIndex = 0
            while(categoryIndex < categories.size) {
                if (categories[categoryIndex].items.isEmpty()) {
                    categories.removeAt(categoryIndex)
                    // Stepping back keeps the index on the element that shifted into the removed
                    // slot. Example: [A empty, B empty, C]: A is removed at 0, the index goes to
                    // -1 and then 0, B now sits at 0 and is removed, and C is kept.
                    categoryIndex--
                }
                categoryIndex++
            }

            return categories
        }

        private fun toIds(items: List<StoreItem>): List<Long> = items.map { storeItem -> storeItem.id }

        /**
         * Pairs every store item with the theme state that has the same theme id.
         *
         * @param themeStates The theme states to be paired with store items
         * @param storeItems The store items that the states need to be paired with
         * @return A pair with the first item being the state and the second item being the store item
         * @throws IllegalArgumentException if the two given lists do not have the same size.
         */
        private fun pairStates(themeStates: List<ThemeState>, storeItems : List<LocalStoreItem>) : List<Pair<ThemeState, LocalStoreItem>> {
            if (themeStates.size != storeItems.size) {
                throw IllegalArgumentException("Theme states and store items lists don't have the same size, so their items can't be paired up.")
            }

            val result = mutableListOf<Pair<ThemeState, LocalStoreItem>>()
            // The output follows the order of storeItems. themeStates is scanned once per item,
            // and if no state carries an item's id the !! throws a NullPointerException even
            // though the sizes matched.
            storeItems.forEach { storeItem -> result.add(Pair(themeStates.find { themeState -> themeState.themeId == storeItem.id }!!, storeItem)) }

            return result
        }
    }

    /**
     * Emits the cached partner list first and then, for each cached emission, a freshly fetched
     * list that replaces the whole partner table.
     */
    fun observePartners() : Observable<List<PartnerStruct>> {
        // replay().autoConnect(1) runs the database query once: concat and the flatMap in remote
        // both subscribe to cached, and the later subscriber is served the replayed rows instead
        // of a second query.
        val cached = appDatabase.partnerStructDao()
                .getAll()
                .toObservable()
                .replay()
                .autoConnect(1)

        // The network request hangs off cached, so one request is made per cached emission; if the
        // cache emits nothing, no request is made and the caller only sees completion.
        val remote = cached.flatMap {
            this.apiService
                    .getPartners(LocaleUtils.getLocale(this.appContext))
                    .flatMap { partners ->
                        this.appDatabase
                                .partnerStructDao()
                                .deleteAll()

                        // Inserted after deleteAll, so partners missing from the new response do
                        // not stay in the table.
                        this.appDatabase
                                .partnerStructDao()
                                .insertAll(partners)

                        Single.just(partners)
                    }
                    .toObservable()
        }

        return Observable.concat(cached, remote)
    }

    /**
     * Emits the server's (ratingCount, averageRating) after storing them, together with the user's
     * own rating, in the theme's details row.
     */
    fun submitRating(themeId: Long, rating: Int) : Single<Pair<Int, Float>> {
        // Checked when the method is called, not on subscription, so a signed-out call throws
        // straight to the caller instead of yielding an error Single.
        if (this.firebaseAuth.currentUser == null) {
            throw IllegalStateException("The user should not be able to set rating after logging out!")
        }

        val userId = this.firebaseAuth.currentUser!!.uid
        return this.apiService
                .giveRating(userId, themeId, rating)
                .flatMap {
                    // we have successfully sent the rating to the server
                    this.appDatabase
                            .themeDetailsDao()
                            .updateRating(themeId, rating, it.ratingCount, it.averageRating)

                    Single.just(Pair(it.ratingCount, it.averageRating))
                }
    }

    /**
     * Runs the update at once on the calling thread; unlike setThemeStatus it is not wrapped in a
     * Completable.
     */
    fun updateThemeState(themeId: Long, downloadId: Long) {
        this.appDatabase
                .themeStateDao()
                .update(themeId, downloadId)
    }

    /**
     * Nothing is written until the Completable is subscribed. For APPLIED, clearApplied runs
     * before setStatus, so the new status is written after the earlier applied rows are cleared;
     * other statuses only call setStatus.
     */
    fun setThemeStatus(themeId: Long, themeStatus: ThemeState.Status) =
            Completable.fromAction {
                if (themeStatus == ThemeState.Status.APPLIED) {
                    this.appDatabase
                            .themeStateDao()
                            .clearApplied()
                }

                this.appDatabase
                        .themeStateDao()
                        .setStatus(themeId, themeStatus)
            }

    /**
     * Same as setThemeStatus, but the row is found by download id through updateStatus, and
     * clearApplied likewise runs first for APPLIED.
     */
    fun applyThemeStatus(downloadId: Long, themeStatus: ThemeState.Status) : Completable {
        return Completable.fromAction {
            if (themeStatus == ThemeState.Status.APPLIED) {
                this.appDatabase
                        .themeStateDao()
                        .clearApplied()
            }

            this.appDatabase
                    .themeStateDao()
                    .updateStatus(downloadId, themeStatus)
        }
    }

    /**
     * Emits the theme's state row and its later changes from themeStateDao().observe.
     */
    fun observeThemeState(themeId: Long, itemType: StoreItem.Type) : Flowable<ThemeState> {
        // fromCallable defers the built-in insert to subscription time and makes it finish before
        // observe is subscribed; the Single<Boolean> it returns is never read by the flatMap.
        return Single.fromCallable {
            if (itemType == StoreItem.Type.BUILT_IN) {
                // Built-in themes have no download step, so a DOWNLOADED state with download id -1
                // is written before the state is observed.
                this.appDatabase.themeStateDao().insert(ThemeState(themeId, -1, ThemeState.Status.DOWNLOADED))
                Single.just(true)
            } else {
                Single.just(false)
            }
        }.toFlowable().flatMap {
            this.appDatabase.themeStateDao().observe(themeId)
        }
    }

    /**
     * Synchronous database read on the calling thread.
     */
    fun getThemeStates(themeIds: List<Long>): List<ThemeState> = appDatabase.themeStateDao().getByIds(themeIds)

    /**
     * Returns the same processor on every call until clearAllThemesCache, creating it on the first
     * call; refreshStoreItems and refreshPurchasedItems push pages into it.
     */
    fun getAllThemesProcessor(): Flowable<List<Pair<ThemeState, LocalStoreItem>>> =
            allThemesProcessor ?: AllThemesProcessor.create().also { allThemesProcessor = it }

    /**
     * Loads the next page of purchased items, after lastLoadedStoreItemId, or the first page when
     * it is 0 or negative, and pushes it into the all-themes processor; the Completable itself
     * carries no data. Returns at once, doing nothing, when no user is signed in.
     */
    fun refreshStoreItems(lastLoadedStoreItemId: Long): Completable {
        if (this.firebaseAuth.currentUser == null) {
            return Completable.complete()
        }

        val userId = this.firebaseAuth.currentUser!!.uid
        val locale = LocaleUtils.getLocale(this.appContext)

        return Maybe.concat(
                // only the first result is taken, so the remote request is made
                // only when there are no local items
                (if (lastLoadedStoreItemId > 0) appDatabase.storeItemDao().getPurchasedAfter(lastLoadedStoreItemId, PAGE_SIZE) else appDatabase.storeItemDao().getPurchased(PAGE_SIZE))
                        .flatMap { localStoreItems ->
                            if (localStoreItems.isEmpty()) {
                                // An empty page becomes an empty Maybe, which makes concat move on
                                // to the remote request; a non-empty page ends the chain here.
                                return@flatMap Maybe.empty<List<Pair<ThemeState, LocalStoreItem>>>()
                            }

                            // No category id applies to this list, so -1L is passed, as in every
                            // conversion in this class that is not for a category.
                            val storeItems = LocalStoreItem.convert(-1L, localStoreItems)
                            val updatedStates = appDatabase.themeStateDao().getByIds(toIds(localStoreItems))
                            // pairStates throws if a purchased item has no state row; inside
                            // flatMap that surfaces as an error of the returned Completable.
                            val result = pairStates(updatedStates, storeItems)

                            this.notifyAllThemesProcessor(result)
                            return@flatMap Maybe.just(result)
                        },
                (if (lastLoadedStoreItemId > 0)
                    this.apiService.getPurchasedStoreItemsAfter(locale, userId, lastLoadedStoreItemId, PAGE_SIZE)
                else
                    this.apiService.getPurchasedStoreItems(locale, userId, PAGE_SIZE))
                        .flatMap { newStoreItems ->
                            // persist the data to the local cache
                            this.storeStoreItems(newStoreItems, false)

                            val storeItems = LocalStoreItem.convert(-1L, newStoreItems)
                            // States are read after storeStoreItems has inserted a NOT_DOWNLOADED
                            // row for each item, so pairStates can find one per item.
                            val updatedStates = appDatabase
                                    .themeStateDao()
                                    .getByIds(toIds(newStoreItems))
                            val result = pairStates(updatedStates, storeItems)

                            // Appended, not replaced, and storeStoreItems got false too, so
                            // earlier pages stay both in the cache and in the processor.
                            this.notifyAllThemesProcessor(result)
                            return@flatMap Single.just(result)
                        }.toMaybe()
        )
                .firstElement()
                // the items were already passed to the processor
                .toSingle()
                .toCompletable()

    }

    /**
     * Reloads the first page of purchased items from the server only, ignoring the cache. The
     * PURCHASED type mappings are cleared before the new ones are saved and the processor's
     * content is replaced, so both end up holding just this page; store item rows are kept.
     */
    fun refreshPurchasedItems(): Completable {
        if (this.firebaseAuth.currentUser == null) {
            return Completable.complete()
        }

        val userId = this.firebaseAuth.currentUser!!.uid
        val locale = LocaleUtils.getLocale(this.appContext)

        // toMaybe().toSingle() leaves a successful Single unchanged; the final toCompletable drops
        // the list, which callers get through the processor.
        return this.apiService
                .getPurchasedStoreItems(locale, userId, PAGE_SIZE)
                .flatMap { newStoreItems ->
                    // persist the data to the local cache
                    this.storeStoreItems(newStoreItems, true)

                    val storeItems = LocalStoreItem.convert(-1L, newStoreItems)
                    val updatedStates = appDatabase
                            .themeStateDao()
                            .getByIds(toIds(newStoreItems))
                    val result = pairStates(updatedStates, storeItems)

                    this.notifyAllThemesChanged(result)
                    return@flatMap Single.just(result)
                }.toMaybe().toSingle().toCompletable()
    }

    /**
     * Drops the reference only: subscribers of the old processor keep it but receive no further
     * pushes, and the next getAllThemesProcessor call creates a new one.
     */
    fun clearAllThemesCache() {
        this.allThemesProcessor = null
    }

    /**
     * The processor is read once, before the Completable is built, so a clearAllThemesCache
     * afterwards does not stop this append. The append runs on the main thread and its Disposable
     * is not kept, so it cannot be cancelled.
     */
    private fun notifyAllThemesProcessor(localStoreItems : List<Pair<ThemeState, LocalStoreItem>>) {
        val processor = this.allThemesProcessor ?: return

        Completable.fromAction { processor.append(localStoreItems) }
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe()
    }

    /**
     * Same as notifyAllThemesProcessor, but replace swaps out the processor's content, which
     * refreshPurchasedItems uses for its full reload.
     */
    private fun notifyAllThemesChanged(localStoreItems : List<Pair<ThemeState, LocalStoreItem>>) {
        val processor = this.allThemesProcessor ?: return

        Completable.fromAction { processor.replace(localStoreItems) }
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe()

    }

    /**
     * Writes a purchased page to the cache in this order: store item rows, PURCHASED type
     * mappings, then one NOT_DOWNLOADED state per item. With deleteOldPurchased only the PURCHASED
     * mappings are removed first; store item rows and states are not deleted here.
     */
    private fun storeStoreItems(storeItems: List<StoreItem>, deleteOldPurchased: Boolean) {
        if (deleteOldPurchased) {
            this.appDatabase
                    .storeItemToTypeMappingDao()
                    .deleteByType(StoreItemToTypeMapping.DownloadedViaType.PURCHASED)
        }

        val mutableStoresItems = storeItems.toMutableList()

        this.appDatabase
                .storeItemDao()
                .insertAll(mutableStoresItems)

        this.appDatabase
                .storeItemToTypeMappingDao()
                .insertAll(StoreItemToTypeMapping.extract(mutableStoresItems, StoreItemToTypeMapping.DownloadedViaType.PURCHASED))

        mutableStoresItems
                .forEach { item ->
                    this.appDatabase
                            .themeStateDao()
                            .insert(ThemeState(item.id, -1L, ThemeState.Status.NOT_DOWNLOADED))
                }
    }

    /**
     * Same steps as storeStoreItems for the FEATURED type; with deleteAll the existing FEATURED
     * mappings are removed, so the new list replaces the old one instead of extending it.
     */
    private fun saveFeaturedItems(storeItems: List<StoreItem>, deleteAll: Boolean) {
        // first clear the old featured list
        if (deleteAll) {
            this.appDatabase
                    .storeItemToTypeMappingDao()
                    .deleteByType(StoreItemToTypeMapping.DownloadedViaType.FEATURED)
        }

        // cache the featured items
        this.appDatabase
                .storeItemDao()
                .insertAll(storeItems)

        this.appDatabase
                .storeItemToTypeMappingDao()
                .insertAll(StoreItemToTypeMapping.extract(storeItems, StoreItemToTypeMapping.DownloadedViaType.FEATURED))

        // also add the theme state objects to the database
        storeItems
                .forEach { item ->
                    this.appDatabase
                            .themeStateDao()
                            .insert(ThemeState(item.id, -1L, ThemeState.Status.NOT_DOWNLOADED))
                }
    }

    /**
     * Emits one home-screen snapshot: featured items, first banner, categories with up to
     * SMALL_PAGE_SIZE items each, and second banner. The cache is used when it has at least one
     * non-empty category and getFeatured yields a value; otherwise the server response is fetched,
     * saved and emitted.
     */
    fun observeHomeScreen() : Maybe<Quadruple<List<LocalStoreItem>?, BannerToAction?, List<LocalCategory>?, BannerToStoreItem?>> {
        // Null when signed out; the home screen still loads, with no user id sent.
        val userId = if (this.firebaseAuth.currentUser == null) null else this.firebaseAuth.currentUser!!.uid

        val cached = this.appDatabase
                .categoryDao()
                .getAll()
                .flatMap { localCategoryEntities ->
                    val localCategories = mutableListOf<LocalCategory>()

                    if (localCategoryEntities.isNotEmpty()) {
                        // One preview query per category, run synchronously inside the flatMap, so
                        // the work grows with the number of categories.
                        localCategoryEntities.forEach { localCategoryEntity ->
                            val storeItemEntities = this.appDatabase
                                    .storeItemDao()
                                    .getCategoryPreview(localCategoryEntity.id, SMALL_PAGE_SIZE)
                            localCategories.add(LocalCategory(localCategoryEntity, storeItemEntities))
                        }
                    }

                    // Categories whose preview came back empty are removed here, so a category row
                    // with no store items does not count as cached content.
                    return@flatMap Maybe.just(removeEmptyCategories(localCategories))
                }
                .flatMap { localCategories ->
                    // if there are no categories, then there are consequently no featured items
                    if (localCategories.isEmpty()) {
                        return@flatMap Maybe.empty<Pair<List<LocalStoreItem>, MutableList<LocalCategory>>>()
                    }

                    // getFeatured may also be empty, which likewise sends concat on to the remote
                    // fetch.
                    return@flatMap this.appDatabase
                            .storeItemDao()
                            .getFeatured()
                            .flatMap { featuredEntities ->
                                Maybe.just(Pair(LocalStoreItem.convert(-1L, featuredEntities), localCategories))
                            }
                }
                .flatMap { Maybe.just(Quadruple(it.first, storePreferences.firstBanner, it.second, storePreferences.secondBanner)) }

        // Built here, but concat subscribes to it only when cached completes empty.
        val remote = this.fetchHomeScreen(userId)

        return Maybe.concat(cached, remote).firstElement()
    }

    /**
     * Always fetches the home screen from the server and rewrites the cache; unlike
     * fetchHomeScreen, each category's mappings and the whole FEATURED list are cleared before the
     * new items are saved.
     */
    fun observeStoreHome() : Maybe<Quadruple<List<LocalStoreItem>?, BannerToAction?, List<LocalCategory>?, BannerToStoreItem?>> {
        val userId = if (this.firebaseAuth.currentUser == null) null else this.firebaseAuth.currentUser!!.uid

        return this.apiService
                .getFeaturedAndCategories(LocaleUtils.getLocale(this.appContext), userId)
                .flatMap { response ->
                    // store both the featured store items and the store items of the categories
                    // and the categories themselves
                    // in the database
                    this.storePreferences.firstBanner = response.firstBanner
                    this.storePreferences.secondBanner = response.secondBanner
                    // Categories are saved before their item mappings; the loop passes deleteOld =
                    // true, so each category keeps only the items of this response.
                    this.appDatabase.categoryDao().insertAll(response.categories)

                    for (category in response.categories) {
                        this.saveCategoryItems(category.items, category.id, true)
                    }

                    // deleteAll = true: the featured list is replaced, not extended.
                    this.saveFeaturedItems(response.featured, true)


                    // now create local categories and convert  the store items
                    val featuredItems = LocalStoreItem.convert(-1L, response.featured)

                    val storeItems = mutableListOf<LocalCategory>()
                    for (category in response.categories) {
                        // Empty categories were still saved above, which cleared their old
                        // mappings, but they are left out of the emitted list.
                        if (category.items.isEmpty()) { // skip the category if it's empty
                            continue
                        }

                        storeItems.add(LocalCategory(category, LocalStoreItem.convert(category.id, category.items)))
                    }

                    return@flatMap Single.just(Quadruple<List<LocalStoreItem>?, BannerToAction?, List<LocalCategory>?, BannerToStoreItem?>(featuredItems, response.firstBanner, storeItems, response.secondBanner))
                }
                .toMaybe()
    }

    /**
     * Writes a category's store items, their category mappings and NOT_DOWNLOADED states. Old
     * mappings of the category are removed when deleteOld is set, or when deleteAll is set and the
     * new list is empty. Example: deleteOld false, deleteAll true and three items: nothing is
     * removed and the items are added; the same call with no items clears the category's mappings.
     */
    private fun saveCategoryItems(storeItems: List<StoreItem>, categoryId: Long, deleteOld : Boolean, deleteAll: Boolean = false) {
        if (deleteOld || (deleteAll && storeItems.isEmpty())) {
            this.appDatabase
                    .storeItemToCategoryMappingDao()
                    .deleteByCategory(categoryId)
        }

        // store the new store items
        this.appDatabase
                .storeItemDao()
                .insertAll(storeItems)

        this.appDatabase
                .storeItemToCategoryMappingDao()
                .insertAll(StoreItemToCategoryMapping.extract(categoryId, storeItems))

        // also add the theme state objects to the database
        storeItems
                .forEach { item ->
                    this.appDatabase
                            .themeStateDao()
                            .insert(ThemeState(item.id, -1L, ThemeState.Status.NOT_DOWNLOADED))
                }
    }

    /**
     * Returns the stored processor for the category, creating and storing one on the first call,
     * so all callers for an id share the instance until clearCategoryProcessor.
     */
    fun getCategoryProcessor(categoryId: Long) : Flowable<List<LocalStoreItem>> =
            if (this.categoryProcessors.containsKey(categoryId)) {
                this.categoryProcessors[categoryId]!!
            } else {
                // a new processor is needed
                val processor = CategoryProcessor.create()
                this.categoryProcessors[categoryId] = processor // remember for later
                processor
            }

    /**
     * Loads the next page of a category, after lastLoadedItemId or the first page when it is 0 or
     * negative, preferring cached rows. Unlike the purchased refresh it runs for signed-out users
     * too, sending a null user id. Either branch appends its page to the category's processor.
     */
    fun refreshCategoryItems(categoryId: Long, lastLoadedItemId: Long): Completable {
        val userId = if (this.firebaseAuth.currentUser == null) null else this.firebaseAuth.currentUser!!.uid
        val locale = LocaleUtils.getLocale(this.appContext)

        return Maybe.concat(
                // only the first result is taken, so the remote request is made
                // only when there are no local items
                (if (lastLoadedItemId > 0) appDatabase.storeItemDao().getByCategoryAfter(categoryId, lastLoadedItemId, PAGE_SIZE) else appDatabase.storeItemDao().getByCategory(categoryId, PAGE_SIZE))
                        .flatMap { localStoreItems ->
                            // return empty if there are no store items for the given category
                            if (localStoreItems.isEmpty()) {
                                return@flatMap Maybe.empty<List<LocalStoreItem>>()
                            }

                            // Category rows already arrive as LocalStoreItem values, so they are
                            // pushed without conversion.
                            this.notifyCategoryProcessor(categoryId, localStoreItems)
                            return@flatMap Maybe.just(localStoreItems)
                        },
                this.fetchRemoteItemsByCategory(locale, userId, categoryId, lastLoadedItemId, false).toMaybe()
        ).firstElement().toSingle().toCompletable()
    }

    /**
     * Reloads the first page of a category from the server with deleteAll = true, which clears the
     * category's cached mappings and replaces the processor content. Does nothing when signed out.
     */
    fun refreshCategoryRemote(categoryId: Long): Completable {
        if (this.firebaseAuth.currentUser == null) {
            return Completable.complete()
        }

        val userId = this.firebaseAuth.currentUser!!.uid
        return this.fetchRemoteItemsByCategory(LocaleUtils.getLocale(this.appContext),
                userId,
                categoryId,
                -1,
                true).toMaybe()
                .toSingle()
                .toCompletable()
    }

    /**
     * Appends on the main thread; ids without a processor are skipped, so pages loaded before
     * getCategoryProcessor was called reach only the database.
     */
    private fun notifyCategoryProcessor(categoryId: Long, items: List<LocalStoreItem>) {
        if (!this.categoryProcessors.containsKey(categoryId)) {
            return // cannot notify a processor that does not exist!
        }

        // get can still return null if the entry was removed after containsKey, which the null
        // check covers.
        val processor = this.categoryProcessors[categoryId]
        if (processor != null) {
            Completable.fromAction { processor.append(items) }
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe()
        }
    }

    /**
     * Same as notifyCategoryProcessor, but replace swaps out the processor's content.
     */
    private fun notifyCategoryItemsChanged(categoryId: Long, items: List<LocalStoreItem>) {
        if (!this.categoryProcessors.containsKey(categoryId)) {
            return // cannot notify a processor that does not exist!
        }

        val processor = this.categoryProcessors[categoryId]
        if (processor != null) {
            Completable.fromAction { processor.replace(items) }
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe()
        }
    }

    /**
     * Fetches one page for a category, saves it, converts it with the category id and pushes it:
     * replace when deleteAll, append otherwise. deleteAll is passed as saveCategoryItems'
     * deleteOld, so a full reload also clears the category's old mappings.
     */
    private fun fetchRemoteItemsByCategory(locale: String,
                                           userId: String?,
                                           categoryId: Long,
                                           lastLoadedItemId: Long,
                                           deleteAll: Boolean) : Single<List<LocalStoreItem>> {
        // A positive lastLoadedItemId asks for the page after that item; the callers in this class
        // pass -1 for the first page.
        return (if (lastLoadedItemId > 0)
            this.apiService.getStoreItemsByCategoryAfter(locale, userId, categoryId, lastLoadedItemId, PAGE_SIZE)
        else this.apiService.getStoreItemsByCategory(locale, userId, categoryId, PAGE_SIZE))
                .flatMap {
                    this.saveCategoryItems(it, categoryId, deleteAll, false)

                    val converted = LocalStoreItem.convert(categoryId, it)
                    if (deleteAll) {
                        this.notifyCategoryItemsChanged(categoryId, converted)
                    } else {
                        this.notifyCategoryProcessor(categoryId, converted)
                    }

                    Single.just(converted)
                }
    }

    /**
     * Same lazy caching per key as getCategoryProcessor, keyed by partner id in
     * themeItemProcessors.
     */
    fun getThemeItemProcessor(partnerId: Long) : Flowable<List<LocalStoreItem>> =
            if (this.themeItemProcessors.containsKey(partnerId)) {
                this.themeItemProcessors[partnerId]!!
            } else {
                // a new processor is needed
                val processor = CategoryProcessor.create()
                this.themeItemProcessors[partnerId] = processor // remember for later
                processor
            }

    /**
     * Partner counterpart of refreshCategoryItems: next page after lastLoadedItemId, cache first
     * and then the server, appended to the partner's processor; a null user id is sent when signed
     * out.
     */
    fun refreshThemeItems(partnerId: Long, lastLoadedItemId: Long): Completable {
        val userId = if (this.firebaseAuth.currentUser == null) null else this.firebaseAuth.currentUser!!.uid
        val locale = LocaleUtils.getLocale(this.appContext)

        return Maybe.concat(
                // only the first result is taken, so the remote request is made
                // only when there are no local items
                (if (lastLoadedItemId > 0) this.appDatabase.storeItemDao().getByPartnerAfter(partnerId, lastLoadedItemId, PAGE_SIZE) else this.appDatabase.storeItemDao().getByPartner(partnerId, PAGE_SIZE))
                        .flatMap { localStoreItemEntities ->
                            // return empty if there are no store items for the given partner
                            if (localStoreItemEntities.isEmpty()) {
                                return@flatMap Maybe.empty<List<LocalStoreItem>>()
                            }

                            // Partner rows come back as store items and are converted with -1L as
                            // the category id.
                            val localStoreItems = LocalStoreItem.convert(-1L, localStoreItemEntities)

                            // notifyThemeItemsChanged appends the page; the replacing variant is
                            // notifyPartnerItemsChanged.
                            this.notifyThemeItemsChanged(partnerId, localStoreItems)
                            return@flatMap Maybe.just(localStoreItems)
                        },
                this.fetchRemoteItemsByPartner(locale, userId, partnerId, lastLoadedItemId, false).toMaybe()
        ).firstElement().toSingle().toCompletable()
    }

    /**
     * Partner counterpart of refreshCategoryRemote: first page from the server, cache rewritten
     * and processor content replaced; nothing happens when signed out.
     */
    fun refreshThemeItemsRemote(partnerId: Long): Completable {
        if (this.firebaseAuth.currentUser == null) {
            return Completable.complete()
        }

        val userId = this.firebaseAuth.currentUser!!.uid
        return this.fetchRemoteItemsByPartner(LocaleUtils.getLocale(this.appContext),
                userId,
                partnerId,
                -1,
                true).toMaybe()
                .toSingle()
                .toCompletable()
    }

    /**
     * Appends to the partner's processor on the main thread; skipped when getThemeItemProcessor
     * was never called for the id.
     */
    private fun notifyThemeItemsChanged(partnerId: Long, items: List<LocalStoreItem>) {
        if (!this.themeItemProcessors.containsKey(partnerId)) {
            return // cannot notify a processor that does not exist!
        }

        val processor = this.themeItemProcessors[partnerId]
        if (processor != null) {
            Completable.fromAction { processor.append(items) }
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe()
        }
    }

    /**
     * Replacing variant, called only after a partner reload with deleteAll.
     */
    private fun notifyPartnerItemsChanged(partnerId: Long, items: List<LocalStoreItem>) {
        if (!this.themeItemProcessors.containsKey(partnerId)) {
            return // cannot notify a processor that does not exist!
        }

        val processor = this.themeItemProcessors[partnerId]
        if (processor != null) {
            Completable.fromAction { processor.replace(items) }
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe()
        }
    }

    /**
     * With deleteOld, mappings are deleted by type alone, so the PARTNER mappings of all partners
     * are removed before this partner's page is inserted.
     */
    private fun savePartnerItems(storeItems: List<StoreItem>, deleteOld : Boolean) {
        if (deleteOld) {
            this.appDatabase
                    .storeItemToTypeMappingDao()
                    .deleteByType(StoreItemToTypeMapping.DownloadedViaType.PARTNER)
        }

        this.appDatabase
                .storeItemDao()
                .insertAll(storeItems)

        this.appDatabase
                .storeItemToTypeMappingDao()
                .insertAll(StoreItemToTypeMapping.extract(storeItems, StoreItemToTypeMapping.DownloadedViaType.PARTNER))

        // also add the theme state objects to the database
        storeItems
                .forEach { item ->
                    this.appDatabase
                            .themeStateDao()
                            .insert(ThemeState(item.id, -1L, ThemeState.Status.NOT_DOWNLOADED))
                }
    }

    /**
     * Same flow as fetchRemoteItemsByCategory, using the partner queries, savePartnerItems and -1L
     * as the conversion category id.
     */
    private fun fetchRemoteItemsByPartner(locale: String,
                                          userId: String?,
                                          partnerId: Long,
                                          lastLoadedItemId: Long,
                                          deleteAll: Boolean) : Single<List<LocalStoreItem>> {
        return (if (lastLoadedItemId > 0)
            this.apiService.getStoreItemsByPartnerAfter(locale, userId, partnerId, lastLoadedItemId, PAGE_SIZE)
        else this.apiService.getStoreItemsByPartner(locale, userId, partnerId, PAGE_SIZE))
                .flatMap {
                    this.savePartnerItems(it, deleteAll)

                    val converted = LocalStoreItem.convert(-1L, it)
                    if (deleteAll) {
                        this.notifyPartnerItemsChanged(partnerId, converted)
                    } else {
                        this.notifyThemeItemsChanged(partnerId, converted)
                    }

                    Single.just(converted)
                }
    }

    /**
     * Emits up to two values: cached details with related items, then the server's details with
     * related items. Related items come from the same category when partnerId is -1 and from the
     * same partner otherwise; if none are cached, the first page is fetched with deleteAll = true,
     * which also rewrites that category's or partner's cache and replaces its processor content.
     */
    fun observeThemeDetails(themeId: Long,
                            categoryId: Long,
                            partnerId: Long,
                            type: StoreItem.Type) : Flowable<Pair<ThemeDetails, List<LocalStoreItem>>> {
        val locale = LocaleUtils.getLocale(this.appContext)
        val userId = if (this.firebaseAuth.currentUser == null) null else this.firebaseAuth.currentUser!!.uid

        // first load the items saved from home category and then finally query for new items!
        // concatenate the local and remote sources, their results are emitted in this order
        val local : Maybe<Pair<ThemeDetails, List<LocalStoreItem>>>
        val remote : Maybe<Pair<ThemeDetails, List<LocalStoreItem>>>

        // -1 (a theme of no partner) loads related items by category. Any other value is the
        // theme's partner, whose other items are loaded from the first page.
        if (partnerId == -1L) {
            // Retries the details query up to four times, only for an IllegalArgumentException
            // whose message mentions a column that does not exist, matched case-insensitively;
            // each error is logged, and any other error ends the stream at once.
            local = this.appDatabase
                    .themeDetailsDao()
                    .getById(themeId).retry(4) {
                        val message = it.message
                        Log.d(TAG, "getThemeDetails() :: $message")
                        it is IllegalArgumentException && message != null && message.toLowerCase().contains("column") && message.toLowerCase().contains("does not exist")
                    }
                    .flatMap { themeDetails ->
                        this.appDatabase
                                .storeItemDao()
                                .getRelatedByCategory(themeId, categoryId, SMALL_PAGE_SIZE)
                                .flatMap {
                                    // An empty related list becomes an empty Maybe so concatWith
                                    // falls through to the remote page; firstElement then keeps
                                    // whichever value comes first.
                                    if (it.isEmpty()) {
                                        Maybe.empty()
                                    } else {
                                        Maybe.just(it)
                                    }
                                }
                                .toLocalStoreItemList(-1L)
                                .concatWith(this.fetchRemoteItemsByCategory(locale, userId, categoryId, -1L, true).toMaybe())
                                .firstElement()
                                .flatMap { Maybe.just(Pair(themeDetails, it)) }
                    }

            // The server details are prepared for built-in themes and inserted into the cache
            // before the related items are looked up.
            remote = this.apiService.getThemeDetails(locale, userId, themeId)
                    .flatMap {
                        it.prepareThemeDetails(type)
                    }
                    .flatMap {
                        this.appDatabase
                                .themeDetailsDao()
                                .insert(it)

                        Single.just(it)
                    }
                    .toMaybe()
                    .flatMap { themeDetails ->
                        this.appDatabase
                                .storeItemDao()
                                .getRelatedByCategory(themeId, categoryId, SMALL_PAGE_SIZE)
                                .flatMap {
                                    if (it.isEmpty()) {
                                        Maybe.empty()
                                    } else {
                                        Maybe.just(it)
                                    }
                                }
                                .toLocalStoreItemList(-1L)
                                .concatWith(this.fetchRemoteItemsByCategory(locale, userId, categoryId, -1L, true).toMaybe())
                                .firstElement()
                                .flatMap { Maybe.just(Pair(themeDetails, it)) }
                    }
        } else {
            // Same as the category branch, except related items come from the partner and the
            // query result is used without toLocalStoreItemList.
            local = this.appDatabase
                    .themeDetailsDao()
                    .getById(themeId).retry(4) {
                        val message = it.message
                        Log.d(TAG, "getThemeDetails() :: $message")
                        it is IllegalArgumentException && message != null && message.toLowerCase().contains("column") && message.toLowerCase().contains("does not exist")
                    }
                    .flatMap { themeDetails ->
                        this.appDatabase
                                .storeItemDao()
                                .getRelatedByPartner(themeId, partnerId, SMALL_PAGE_SIZE)
                                .flatMap {
                                    if (it.isEmpty()) {
                                        Maybe.empty()
                                    } else {
                                        Maybe.just(it)
                                    }
                                }
                                .concatWith(this.fetchRemoteItemsByPartner(locale, userId, partnerId, -1, true).toMaybe())
                                .firstElement()
                                .flatMap { Maybe.just(Pair(themeDetails, it)) }
                    }

            remote = this.apiService.getThemeDetails(locale, userId, themeId)
                    .flatMap {
                        it.prepareThemeDetails(type)
                    }
                    .flatMap {
                        this.appDatabase
                                .themeDetailsDao()
                                .insert(it)

                        Single.just(it)
                    }
                    .toMaybe()
                    .flatMap { themeDetails ->
                        this.appDatabase
                                .storeItemDao()
                                .getRelatedByPartner(themeId, partnerId, SMALL_PAGE_SIZE)
                                .flatMap {
                                    if (it.isEmpty()) {
                                        Maybe.empty()
                                    } else {
                                        Maybe.just(it)
                                    }
                                }
                                .concatWith(this.fetchRemoteItemsByPartner(locale, userId, partnerId, -1, true).toMaybe())
                                .firstElement()
                                .flatMap { Maybe.just(Pair(themeDetails, it)) }
                    }
        }

        // concatEager subscribes to local and remote at once, so the server request runs alongside
        // the cache read, yet the cached value is still emitted first. If no details are cached,
        // local is empty and only the remote value arrives; an error in either source ends the
        // stream.
        return Maybe.concatEager(listOf(local, remote))
    }

    /**
     * Called synchronously from the remote flatMap, so the database read and the state insert
     * happen before the returned Single exists; details of other types pass through unchanged.
     */
    private fun ThemeDetails.prepareThemeDetails(type: StoreItem.Type) : Single<ThemeDetails> {
        // for built in themes, we use the images from the assets folder
        if (type == StoreItem.Type.BUILT_IN) {
            // Built-in themes take their preview images from the app's bundled assets instead of
            // the server URLs.
            this.homeScreenImageUrl = "file:///android_asset/homescreen.jpg"
            this.iconPackImageUrl = "file:///android_asset/iconpack.jpg"
            this.lockScreenImageUrl = "file:///android_asset/lockscreen.jpg"
            this.homeScreenWallpaperImageUrl = "file:///android_asset/wallpaper.jpg"

            // check whether the theme has been purchased and mark it as downloaded
            this.purchased = appDatabase.themeDetailsDao().isPurchased(this.id)
            this.type = StoreItem.Type.BUILT_IN
            // Writes the same DOWNLOADED state, with download id -1, that observeThemeState writes
            // for built-in themes.
            this@StoreRepository.appDatabase.themeStateDao().insert(ThemeState(this.id, -1L, ThemeState.Status.DOWNLOADED))
        }

        return Single.just(this)
    }

    /**
     * Throws at call time when signed out, like submitRating; otherwise emits the downloadUrl
     * field of the server's response.
     */
    fun getDownloadUrl(themeId: Long): Single<String> {
        if (this.firebaseAuth.currentUser == null) {
            throw IllegalStateException("The user should not be able to download themes after logging out!")
        }

        val locale = LocaleUtils.getLocale(this.appContext)
        val userId = this.firebaseAuth.currentUser!!.uid

        return this.apiService
                .getDownloadUrl(locale,
                        userId,
                        themeId)
                .flatMap { Single.just(it.downloadUrl) }
    }

    /**
     * On subscription, sets the details row's downloaded flag and then the theme state status to
     * DOWNLOADED.
     */
    fun markThemeDownloaded(themeId: Long) = Completable.fromAction {
        this.appDatabase
                .themeDetailsDao()
                .setDownloaded(themeId, true)

        this.appDatabase
                .themeStateDao()
                .setStatus(themeId, ThemeState.Status.DOWNLOADED)
    }

    /**
     * Only the details flag is set: the state row stays, since a bought theme has yet to be
     * downloaded.
     */
    fun setThemePurchased(themeId: Long) = Completable.fromAction {
        // Uses the same setDownloaded call as the first step of markThemeDownloaded.
        this.appDatabase
                .themeDetailsDao()
                .setDownloaded(themeId, true)
    }

    /**
     * Clears cached store items, their type and category mappings and theme details, then reloads
     * the home screen from the server; categories, theme states and partners are not cleared here.
     */
    fun refreshAllThemes() : Completable {
        val refreshCache = Completable.fromCallable {
            this.appDatabase.storeItemDao().deleteAll()
            this.appDatabase.storeItemToTypeMappingDao().deleteAll()
            this.appDatabase.storeItemToCategoryMappingDao().deleteAll()
            this.appDatabase.themeDetailsDao().deleteAll()
        }

        // toSingleDefault(true).toMaybe() chains the fetch after the deletes, so the user id is
        // read and the request built only once the cache has been cleared.
        return refreshCache.toSingleDefault(true).toMaybe()
                .flatMap {
                    val userId = if (this.firebaseAuth.currentUser == null) null else this.firebaseAuth.currentUser!!.uid
                    this.fetchHomeScreen(userId)
                }.toSingle().toCompletable()
    }

    /**
     * A member extension, so it can only be called where a StoreRepository is in scope; it
     * converts each emitted list with the given category id.
     */
    fun Maybe<List<StoreItem>>.toLocalStoreItemList(categoryId: Long) : Maybe<List<LocalStoreItem>> =
            this.flatMap { storeItems -> Maybe.just(LocalStoreItem.convert(categoryId, storeItems)) }

    /**
     * Removes the partner's processor so the next getThemeItemProcessor call creates a new one;
     * current subscribers keep the old instance but receive no further pushes.
     */
    fun clearThemeItemProcessor(partnerId: Long) {
        if (this.themeItemProcessors.containsKey(partnerId)) {
            this.themeItemProcessors.remove(partnerId)
        }
    }

    /**
     * Removes the category's processor so the next getCategoryProcessor call creates a new one;
     * current subscribers keep the old instance but receive no further pushes.
     */
    fun clearCategoryProcessor(categoryId: Long) {
        if (this.categoryProcessors.containsKey(categoryId)) {
            this.categoryProcessors.remove(categoryId)
        }
    }

    /**
     * Fetches the home screen and saves it without a full clear: categories get deleteOld = false
     * and deleteAll = true, so a category's mappings are cleared only when it arrives empty, and
     * featured items are added to the existing FEATURED list.
     */
    private fun fetchHomeScreen(userId: String?) : Maybe<Quadruple<List<LocalStoreItem>?, BannerToAction?, List<LocalCategory>?, BannerToStoreItem?>> {
        return this.apiService
                .getFeaturedAndCategories(LocaleUtils.getLocale(this.appContext), userId)
                .flatMap { response ->
                    // store both the featured store items and the store items of the categories
                    // and the categories themselves
                    // in the database
                    this.storePreferences.firstBanner = response.firstBanner
                    this.storePreferences.secondBanner = response.secondBanner

                    appDatabase.categoryDao().insertAll(response.categories)

                    for (category in response.categories) {
                        this.saveCategoryItems(category.items, category.id, false, true)
                    }

                    this.saveFeaturedItems(response.featured, false)

                    val featuredItems = LocalStoreItem.convert(-1L, response.featured)

                    // Empty categories are left out of the emitted list, matching what the cached
                    // branch of observeHomeScreen drops.
                    val storeItems = mutableListOf<LocalCategory>()
                    for (category in response.categories) {
                        if (category.items.isEmpty()) {
                            continue
                        }

                        storeItems.add(LocalCategory(category, LocalStoreItem.convert(category.id, category.items)))
                    }

                    return@flatMap Single.just(Quadruple<List<LocalStoreItem>?, BannerToAction?, List<LocalCategory>?, BannerToStoreItem?>(featuredItems, response.firstBanner, storeItems, response.secondBanner))
                }
                .toMaybe()
    }
}
