/*
 * Declares the two backend calls for Retrofit. One is a form-encoded POST that registers a device
 * id together with the app package and completes without a body. The other is a GET that returns
 * one PushMessageModel for a device id.
 */
package com.dalravo.milanjovic.pushnotifications

import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface PushApi {
    @POST("register_push_notification_user.php")
    @FormUrlEncoded
    fun registerUser(
        @Field("userDeviceId") userDeviceId: String,
        @Field("appPackage") appPackage: String
    ): Completable

    @GET("get_message_for_push_notification_user.php")
    fun fetchMessage(@Query("userDeviceId") userDeviceId: String): Single<PushMessageModel>
}
