/*
 * Room queries over cached store items. Every query keeps only items whose id appears in
 * store_items_to_type_mapping with type 0, sorted by code_name. Listings page by keyset: the first
 * call takes LIMIT 0, count, and an After call returns only rows whose code_name is greater than
 * the value passed. That value is compared with code_name, not with id. Most filters come in both
 * StoreItem and LocalStoreItem forms, as a Maybe for Rx callers or as a plain list for a blocking
 * call.
 */
package de.mellavo.theme_store.data.local

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy.REPLACE
import android.arch.persistence.room.Query
import de.mellavo.theme_store.data.models.LocalStoreItem
import de.mellavo.theme_store.data.models.StoreItem
import io.reactivex.Maybe

@Dao
interface StoreItemDao {

    // - PAGING

    @Query(value = "SELECT * FROM store_items WHERE id IN (SELECT storeItemId FROM store_items_to_type_mapping WHERE type = 0) ORDER BY code_name ASC LIMIT 0, 20")
    fun getAll(): Maybe<List<StoreItem>>

    /**
     * Same as getAll, but the row count is a parameter: count 20 gives the first 20 rows.
     */
    @Query(value = "SELECT * FROM store_items WHERE id IN (SELECT storeItemId FROM store_items_to_type_mapping WHERE type = 0) ORDER BY code_name ASC LIMIT 0, :count")
    fun getTop(count: Int): Maybe<List<StoreItem>>

    /**
     * Adds a categoryId filter and maps the rows to LocalStoreItem.
     */
    @Query(value = "SELECT * FROM store_items WHERE categoryId = :category AND id IN (SELECT storeItemId FROM store_items_to_type_mapping WHERE type = 0) ORDER BY code_name ASC LIMIT 0, :count")
    fun getByCategory(category: Long, count: Int): Maybe<List<LocalStoreItem>>

    /**
     * Example: with count 20 and a value of 100, this returns up to 20 rows of that category whose
     * code_name is above 100, in ascending order.
     */
    @Query(
        value = "SELECT * FROM store_items WHERE categoryId = :categoryId AND code_name > :lastItemId AND id IN (SELECT storeItemId FROM store_items_to_type_mapping WHERE type = 0) ORDER BY code_name ASC LIMIT 0, :count"
    )
    fun getStoreItemsAfter(categoryId: Long, lastItemId: Long, count: Int): Maybe<List<StoreItem>>

    @Query(
        value = "SELECT * FROM store_items WHERE categoryId = :categoryId AND code_name > :lastItemId AND id IN (SELECT storeItemId FROM store_items_to_type_mapping WHERE type = 0) ORDER BY code_name ASC LIMIT 0, :count"
    )
    /**
     * Runs the same SQL as getStoreItemsAfter but maps the rows to LocalStoreItem instead of
     * StoreItem.
     */
    fun getByCategoryAfter(categoryId: Long, lastItemId: Long, count: Int): Maybe<List<LocalStoreItem>>

    @Query(value = "SELECT * FROM store_items WHERE partnerId = :partner AND id IN (SELECT storeItemId FROM store_items_to_type_mapping WHERE type = 0) ORDER BY code_name ASC LIMIT 0, :count")
    fun getByPartner(partner: Long, count: Int): Maybe<List<StoreItem>>

    /** get the next [count] objects after [lastItem] */
    @Query(value = "SELECT * FROM store_items WHERE partnerId = :partner AND id IN (SELECT storeItemId FROM store_items_to_type_mapping WHERE type = 0) AND code_name > :lastItem ORDER BY code_name ASC LIMIT 0, :count")
    fun getByPartnerAfter(partner: Long, lastItem: Long, count: Int): Maybe<List<StoreItem>>

    /**
     * Same SQL as getByPartner, mapped to LocalStoreItem.
     */
    @Query(value = "SELECT * FROM store_items WHERE partnerId = :partner AND id IN (SELECT storeItemId FROM store_items_to_type_mapping WHERE type = 0) ORDER BY code_name ASC LIMIT 0, :count")
    fun getLocalByPartner(partner: Long, count: Int): Maybe<List<LocalStoreItem>>

    /** get the next [count] objects after [lastItem] */
    @Query(value = "SELECT * FROM store_items WHERE partnerId = :partner AND id IN (SELECT storeItemId FROM store_items_to_type_mapping WHERE type = 0) AND code_name > :lastItem ORDER BY code_name ASC LIMIT 0, :count")
    fun getLocalByPartnerAfter(partner: Long, lastItem: Long, count: Int): Maybe<List<LocalStoreItem>>

    /**
     * This query is not wrapped in Maybe, so Room runs it on the calling thread. By default Room
     * refuses queries on the main thread unless they are explicitly allowed.
     */
    @Query(value = "SELECT * FROM store_items WHERE partnerId = :partner AND id IN (SELECT storeItemId FROM store_items_to_type_mapping WHERE type = 0) ORDER BY code_name ASC LIMIT 0, :count")
    fun getLocalByPartnerNow(partner: Long, count: Int): List<LocalStoreItem>

    fun getPurchased(count: Int): Maybe<List<StoreItem>>

    fun getPurchasedAfter(lastItemId: Long, count: Int): Maybe<List<StoreItem>>

    fun getFeatured(): Maybe<List<StoreItem>>

    /** The first [count] items of a category, for its row on the home screen. */
    fun getCategoryPreview(categoryId: Long, count: Int): List<LocalStoreItem>

    /** Other items of the category than [themeId]. */
    fun getRelatedByCategory(themeId: Long, categoryId: Long, count: Int): Maybe<List<StoreItem>>

    /** Other items of the partner than [themeId]. */
    fun getRelatedByPartner(themeId: Long, partnerId: Long, count: Int): Maybe<List<LocalStoreItem>>

    /**
     * REPLACE overwrites rows with an existing primary key. Rows missing from the new list stay
     * until deleteAll runs.
     */
    @Insert(onConflict = REPLACE)
    fun insertAll(storeItems: List<StoreItem>)

    @Query(value = "DELETE FROM store_items")
    fun deleteAll()

}
