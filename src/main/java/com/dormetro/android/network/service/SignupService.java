/*
 * Declares the Retrofit calls of e-mail sign-up: mail a code, check it, then create the account.
 * Every call is form-encoded and carries a deviceUuid.
 */
package com.dormetro.android.network.service;

import com.dormetro.android.network.data.response.BaseResponse;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/** E-mail sign-up: a code is mailed, checked, then the account is created for that device. */
public interface SignupService {
    @FormUrlEncoded
    @POST("v1/signup/email")
    Observable<BaseResponse> sendEmail(@Field("email") String email, @Field("deviceUuid") String deviceUuid);

    @FormUrlEncoded
    @POST("v1/signup/email/validate")
    Observable<BaseResponse> emailCodeValidate(@Field("code") String code, @Field("deviceUuid") String deviceUuid);

    /**
     * The password is sent twice, as pw and pwRe. optionalAgree goes as true or false, and a null
     * pushToken is left out of the form.
     */
    @FormUrlEncoded
    @POST("v1/signup")
    Observable<BaseResponse> requestSignup(@Field("deviceUuid") String deviceUuid, @Field("pw") String pw,
            @Field("pwRe") String pwRe, @Field("optionalAgree") boolean optionalAgree,
            @Field("pushToken") String pushToken);
}
