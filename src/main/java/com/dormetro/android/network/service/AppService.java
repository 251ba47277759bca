/*
 * Declares the Retrofit calls for app start-up, the version check, push read marks, and the notice
 * and activity lists. Each answers as an RxJava Observable that emits the parsed response.
 */
package com.dormetro.android.network.service;

import com.dormetro.android.network.data.response.BaseResponse;
import com.dormetro.android.network.data.response.MyListResponse;
import com.dormetro.android.network.data.response.NoticeResponse;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/** App start, versions, push read marks and the notice centre. */
public interface AppService {
    @GET("v1/app/init")
    Observable<BaseResponse> init(@Query("os") String os);

    /**
     * Form-encoded, so pushIdx travels in the POST body rather than in the URL.
     */
    @FormUrlEncoded
    @POST("v1/app/push/read")
    Observable<BaseResponse> readPush(@Field("pushIdx") long pushIdx);

    @GET("v1/app/version")
    Observable<BaseResponse> getRecentVer(@Query("os") String os);

    /**
     * The notice and activity lists are both paged by a last id and a page size sent as query
     * parameters.
     */
    @GET("v1/app/notice")
    Observable<NoticeResponse> getNoticeList(@Query("lastId") long lastId, @Query("size") int size);

    @GET("v1/app/activity")
    Observable<MyListResponse> getActivityList(@Query("lastId") long lastId, @Query("size") int size);
}
