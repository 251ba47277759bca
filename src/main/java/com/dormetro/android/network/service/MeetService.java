/*
 * Declares the Retrofit calls for meets, each answered with a MeetResponse. They cover today's
 * list, the full list, one meet by id, and writing or editing a meet sent as JSON.
 */
package com.dormetro.android.network.service;

import com.dormetro.android.data.Meet;
import com.dormetro.android.network.data.response.MeetResponse;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/** Meets: today's, all, one, write and edit. */
public interface MeetService {
    @GET("v1/meet/today")
    Observable<MeetResponse> getTodayList();

    @GET("v1/meet")
    Observable<MeetResponse> getList();

    @GET("v1/meet/{id}")
    Observable<MeetResponse> detail(@Path("id") long id);

    /**
     * write and update send the same Meet body and differ only by POST versus PUT.
     */
    @POST("v1/meet")
    Observable<MeetResponse> write(@Body Meet meet);

    @PUT("v1/meet")
    Observable<MeetResponse> update(@Body Meet meet);
}
