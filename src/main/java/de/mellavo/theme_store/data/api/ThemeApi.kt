/*
 * Declares the store's backend calls for Retrofit. Every call is a form-encoded POST whose fields
 * carry the locale and, for most calls, the user's device id. Each returns an RxJava Single that
 * emits the decoded body once or fails. Listings come in pairs that share one endpoint: the first
 * call asks for a page of count items, and the After variant adds a lastItemId field to continue
 * from that item.
 */
package de.mellavo.theme_store.data.api

import de.mellavo.theme_store.data.models.PartnerStruct
import de.mellavo.theme_store.data.models.StoreItem
import de.mellavo.theme_store.data.models.ThemeDetails
import de.mellavo.theme_store.data.models.responses.DownloadUrlResponse
import de.mellavo.theme_store.data.models.responses.GiveRatingResponse
import de.mellavo.theme_store.data.models.responses.StoreItemsResponse

import io.reactivex.Single

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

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
    /**
     * Partners are requested by locale alone, with no device id.
     */
    @POST("get-partners")
    @FormUrlEncoded
    fun getPartners(
        @Field("locale") languageCode: String
    ): Single<List<PartnerStruct>>

    /**
     * load the purchased store items
     */
    @POST("get-purchased-store-items")
    @FormUrlEncoded
    fun getPurchasedStoreItems(
        @Field("locale") languageCode: String,
        @Field("userDeviceId") userDeviceId: String,
        @Field("count") limitTo: Int
    ): Single<List<StoreItem>>

    /**
     * Example: with count 20, a caller whose previous page ended with item 57 would send
     * lastItemId 57 to request the page that follows.
     */
    @POST("get-purchased-store-items")
    @FormUrlEncoded
    fun getPurchasedStoreItemsAfter(
        @Field("locale") languageCode: String,
        @Field("userDeviceId") userDeviceId: String,
        @Field("lastItemId") lastItem: Long,
        @Field("count") limitTo: Int
    ): Single<List<StoreItem>>

    @POST("get-download-url")
    @FormUrlEncoded
    fun getDownloadUrl(
        @Field("locale") languageCode: String,
        @Field("userDeviceId") userDeviceId: String,
        @Field("storeItemId") storeItemId: Long
    ): Single<DownloadUrlResponse>

    /**
     * userDeviceId is nullable here, so the partner listing can be requested without a device.
     * Retrofit leaves a null field out of the form.
     */
    @POST("get-store-items-from-partner")
    @FormUrlEncoded
    fun getStoreItemsByPartner(
        @Field("locale") languageCode: String,
        @Field("userDeviceId") userDeviceId: String?,
        @Field("partnerId") partnerId: Long,
        @Field("count") pageSize: Int
    ): Single<List<StoreItem>>

    @POST("get-store-items-from-partner")
    @FormUrlEncoded
    fun getStoreItemsByPartnerAfter(
        @Field("locale") languageCode: String,
        @Field("userDeviceId") userDeviceId: String?,
        @Field("partnerId") partnerId: Long,
        @Field("lastItemId") lastItemId: Long,
        @Field("count") pageSize: Int
    ): Single<List<StoreItem>>

    /**
     * Category listings use the get-store-items-paged endpoint, selected by categoryId.
     */
    @POST("get-store-items-paged")
    @FormUrlEncoded
    fun getStoreItemsByCategory(
        @Field("locale") languageCode: String,
        @Field("userDeviceId") userDeviceId: String?,
        @Field("categoryId") categoryId: Long,
        @Field("count") pageSize: Int
    ): Single<List<StoreItem>>

    @POST("get-store-items-paged")
    @FormUrlEncoded
    fun getStoreItemsByCategoryAfter(
        @Field("locale") languageCode: String,
        @Field("userDeviceId") userDeviceId: String?,
        @Field("categoryId") categoryId: Long,
        @Field("lastItemId") lastItemId: Long,
        @Field("count") pageSize: Int
    ): Single<List<StoreItem>>

    @POST("get-theme-details")
    @FormUrlEncoded
    fun getThemeDetails(
        @Field("locale") languageCode: String,
        @Field("userDeviceId") userDeviceId: String?,
        @Field("storeItemId") storeItemId: Long
    ): Single<ThemeDetails>

    /**
     * Featured items and categories arrive together in one StoreItemsResponse, from a single
     * request.
     */
    @FormUrlEncoded
    @POST("get-store-items-featured-and-categories")
    fun getFeaturedAndCategories(
        @Field("locale") languageCode: String,
        @Field("userDeviceId") userDeviceId: String?
    ): Single<StoreItemsResponse>

    /**
     * This call sends no locale field, and userDeviceId is required here. It sends one integer
     * rating for one store item.
     */
    @POST("give-rating")
    @FormUrlEncoded
    fun giveRating(
        @Field("userDeviceId") userDeviceId: String,
        @Field("storeItemId") storeItemId: Long,
        @Field("rating") rating: Int
    ): Single<GiveRatingResponse>
}
