package de.mellavo.theme_store.data.api

import de.mellavo.theme_store.data.models.PartnerStruct
import de.mellavo.theme_store.data.models.StoreItem
import de.mellavo.theme_store.data.models.ThemeDetails
import de.mellavo.theme_store.data.models.responses.DownloadUrlResponse
import de.mellavo.theme_store.data.models.responses.GiveRatingResponse
import de.mellavo.theme_store.data.models.responses.StoreItemsResponse

import io.reactivex.Single

import retrofit2.b.c_2
import retrofit2.b.e
import retrofit2.b.o

/**
 * "get-partners";
 * "get-purchased-store-items";
 * "get-download-url";
 * "get-store-items-from-partner";
 * "get-store-items-paged";
 * "get-theme-details";
 * "get-store-items-featured-and-categories";
 * "give-rating";
 */
interface ThemeApi {
    @o(a = "get-partners")
    @e
    fun getPartners(
        @c_2(a = "locale") languageCode: String
    ): Single<List<PartnerStruct>>

    /**
     * load the purchased store items
     */
    @o(a = "get-purchased-store-items")
    @e
    fun getPurchasedItems(
        @c_2(a = "locale") languageCode: String,
        @c_2(a = "userDeviceId") userDeviceId: String,
        @c_2(a = "count") limitTo: Int
    ): Single<List<StoreItem>>

    @o(a = "get-purchased-store-items")
    @e
    fun getPurchasedItemsAfter(
        @c_2(a = "locale") languageCode: String,
        @c_2(a = "userDeviceId") userDeviceId: String,
        @c_2(a = "lastItemId") lastItem: Long,
        @c_2(a = "count") limitTo: Int
    ): Single<List<StoreItem>>

    @o(a = "get-download-url")
    @e
    fun getDownloadUrl(
        @c_2(a = "locale") languageCode: String,
        @c_2(a = "userDeviceId") userDeviceId: String,
        @c_2(a = "storeItemId") storeItemId: Long
    ): Single<DownloadUrlResponse>

    @o(a = "get-store-items-from-partner")
    @e
    fun getStoreItemsByPartner(
        @c_2(a = "locale") languageCode: String,
        @c_2(a = "userDeviceId") userDeviceId: String,
        @c_2(a = "partnerId") partnerId: Long,
        @c_2(a = "count") pageSize: Int
    ): Single<List<StoreItem>>

    @o(a = "get-store-items-from-partner")
    @e
    fun getStoreItemsByPartnerAfter(
        @c_2(a = "locale") languageCode: String,
        @c_2(a = "userDeviceId") userDeviceId: String,
        @c_2(a = "partnerId") partnerId: Long,
        @c_2(a = "lastItemId") lastItemId: Long,
        @c_2(a = "count") pageSize: Int
    ): Single<List<StoreItem>>

    @o(a = "get-store-items-paged")
    @e
    fun getStoreItemsByCategory(
        @c_2(a = "locale") languageCode: String,
        @c_2(a = "userDeviceId") userDeviceId: String,
        @c_2(a = "categoryId") categoryId: Long,
        @c_2(a = "count") pageSize: Int
    ): Single<List<StoreItem>>

    @o(a = "get-store-items-paged")
    @e
    fun getStoreItemsByCategoryAfter(
        @c_2(a = "locale") languageCode: String,
        @c_2(a = "userDeviceId") userDeviceId: String,
        @c_2(a = "categoryId") categoryId: Long,
        @c_2(a = "lastItemId") lastItemId: Long,
        @c_2(a = "count") pageSize: Int
    ): Single<List<StoreItem>>

    @o(a = "get-theme-details")
    @e
    fun getThemeDetails(
        @c_2(a = "locale") languageCode: String,
        @c_2(a = "userDeviceId") userDeviceId: String,
        @c_2(a = "storeItemId") storeItemId: Long
    ): Single<ThemeDetails>

    @e
    @o(a = "get-store-items-featured-and-categories")
    fun getFeaturedAndCategories(
        @c_2(a = "locale") languageCode: String,
        @c_2(a = "userDeviceId") userDeviceId: String
    ): Single<StoreItemsResponse>

    @o(a = "give-rating")
    @e
    fun giveRating(
        @c_2(a = "userDeviceId") userDeviceId: String,
        @c_2(a = "storeItemId") storeItemId: Long,
        @c_2(a = "rating") rating: Int
    ): Single<GiveRatingResponse>
}
