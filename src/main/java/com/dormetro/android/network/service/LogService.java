/*
 * Declares the Retrofit calls that log clicks: a banner event posted as a JSON BannerEventLogDTO,
 * and a link click posted as form fields.
 */
package com.dormetro.android.network.service;

import com.dormetro.android.data.BannerEventLogDTO;
import com.dormetro.android.network.data.response.BaseResponse;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/** Click logs: banners and links in posts. */
public interface LogService {
    @POST("v1/log/banner")
    Observable<BaseResponse> bannerEvent(@Body BannerEventLogDTO dto);

    /**
     * A null boardId or cid is left out of the form body, while idx, an int, is always sent.
     */
    @FormUrlEncoded
    @POST("v1/log/link")
    Observable<BaseResponse> sendBlt(@Field("link") String link, @Field("idx") int idx,
            @Field("boardId") String boardId, @Field("cid") String cid);
}
