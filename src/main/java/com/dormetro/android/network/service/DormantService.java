/*
 * Declares the Retrofit calls that read a dormant account's state and request its reactivation.
 * Both name the account by uid and the device by deviceUuid.
 */
package com.dormetro.android.network.service;

import com.dormetro.android.network.data.response.BaseResponse;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/** Dormant accounts: their state and reactivation. */
public interface DormantService {
    @GET("v1/dormant/state")
    Observable<BaseResponse> state(@Query("uid") String uid, @Query("deviceUuid") String deviceUuid);

    /**
     * Form-encoded, so uid and deviceUuid travel in the POST body, whereas state sends them in the
     * query string.
     */
    @FormUrlEncoded
    @POST("v1/dormant/return")
    Observable<BaseResponse> requestReturn(@Field("uid") String uid, @Field("deviceUuid") String deviceUuid);
}
