/*
 * Declares the Retrofit calls that post the store's statistics as form fields; each returns a
 * Completable that sends its request when subscribed.
 */
package de.mellavo.theme_store.data.api

import io.reactivex.Completable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The theme store's statistics: what the store reports of purchases and of redirects to the
 * Samsung theme store.
 */
interface ThemeDataSource {
    @POST("report-purchase")
    @FormUrlEncoded
    fun reportPurchase(
        @Field("userDeviceId") userDeviceId: String,
        @Field("storeItemId") storeItemId: Long,
        @Field("name") name: String?,
        @Field("currency") currency: String?,
        @Field("price") price: Int,
        @Field("appPackage") appPackage: String
    ): Completable

    @POST("report-samsung-theme-store-redirect")
    @FormUrlEncoded
    fun reportSamsungThemeStoreRedirect(
        @Field("userDeviceId") userDeviceId: String,
        @Field("storeItemId") storeItemId: Long,
        @Field("name") name: String?,
        @Field("appPackage") appPackage: String
    ): Completable
}
