package com.dormetro.android.network.service;

import com.dormetro.android.network.data.response.BaseResponse;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/** Tells the server a chat message was sent, so it can push it to the partner. */
public interface ChatService {
    /**
     * The partner is addressed by server uid, while the sender goes by Firebase uid.
     */
    @FormUrlEncoded
    @POST("v1/chat/message")
    Observable<BaseResponse> sendMsg(@Field("toUid") String toUid, @Field("fromFirebaseUid") String fromFirebaseUid,
            @Field("text") String text, @Field("roomId") String roomId);
}
