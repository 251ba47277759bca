/*
 * Declares the Retrofit calls for finding people. They cover a near search with its filter sent as
 * a JSON body, the people who liked me, my favourites, the lists chosen by type, and adding or
 * removing a favourite by uid. The paged calls take a page number and size.
 */
package com.dormetro.android.network.service;

import com.dormetro.android.network.data.request.PeopleNearRequest;
import com.dormetro.android.network.data.response.BaseResponse;
import com.dormetro.android.network.data.response.FavoritePeopleResponse;
import com.dormetro.android.network.data.response.NearPeopleResponse;
import com.dormetro.android.network.data.response.PeopleResponse;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** People near by a filter, who liked me, my favourites (a like adds one), the Hot / New lists. */
public interface PeopleService {
    /**
     * POST because the whole filter goes as a PeopleNearRequest body rather than as query
     * parameters.
     */
    @POST("v1/people/near")
    Observable<NearPeopleResponse> getNearListSearch(@Body PeopleNearRequest request);

    @GET("v1/people/likeme")
    Observable<FavoritePeopleResponse> getLikeMe(@Query("page") int page, @Query("size") int size);

    @GET("v1/people/favorites")
    Observable<PeopleResponse> getFavList();

    /**
     * type picks the list as a plain string, and a null type is left out of the query.
     */
    @GET("v1/people/list")
    Observable<PeopleResponse> getList(@Query("type") String type, @Query("page") int page, @Query("size") int size);

    /**
     * Adding sends uid as a form field, while removing puts it in the path.
     */
    @FormUrlEncoded
    @POST("v1/people/favorites")
    Observable<BaseResponse> addFavorite(@Field("uid") String uid);

    @DELETE("v1/people/favorites/{uid}")
    Observable<BaseResponse> removeFavorite(@Path("uid") String uid);
}
