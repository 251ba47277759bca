/*
 * Declares the Retrofit calls for the subscription, each an RxJava Observable that makes its HTTP
 * request only when subscribed. The three reads are GETs with no parameters, and the two POSTs
 * send a SubscriptionsVerifyDTO as the body, encoded by the Retrofit instance's converter.
 */
package com.dormetro.android.network.service;

import com.dormetro.android.data.SubscriptionsVerifyDTO;
import com.dormetro.android.network.data.response.BaseResponse;
import com.dormetro.android.network.data.response.SubscriptionDetailResponse;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

/** The subscription: status, detail, the product to sell, receipt checks. */
public interface SubscriptionsService {
    @GET("v1/subscriptions/status")
    Observable<BaseResponse> getStatus();

    @GET("v1/subscriptions/detail")
    Observable<SubscriptionDetailResponse> getDetail();

    @GET("v1/subscriptions/product")
    Observable<BaseResponse> getProductInfo();

    /**
     * The receipt check and the restore send the same DTO type; only the path tells the server
     * which one is meant.
     */
    @POST("v1/subscriptions/receipt")
    Observable<BaseResponse> validReceipt(@Body SubscriptionsVerifyDTO dto);

    @POST("v1/subscriptions/restore")
    Observable<BaseResponse> restore(@Body SubscriptionsVerifyDTO dto);
}
