/*
 * Declares the Retrofit calls for device registration, login, the passcode lock, password changes,
 * push and terms settings, invites, coupons, help requests, profiles and blocking. Each returns an
 * RxJava Observable that makes its request only when subscribed. Form-encoded POSTs send each
 * @Field as a name=value pair, @Query adds to the URL, and @Body goes through the converter. Enum
 * and boolean arguments are turned into strings by Retrofit's string conversion, which by default
 * uses toString(): an enum goes out as its constant name unless it overrides toString, and a
 * boolean as "true" or "false".
 */
package com.dormetro.android.network.service;

import com.dormetro.android.data.UserProfileDetail;
import com.dormetro.android.enumtype.HelpType;
import com.dormetro.android.enumtype.LeaveType;
import com.dormetro.android.enumtype.PushReceiveAgreeType;
import com.dormetro.android.enumtype.TermsType;
import com.dormetro.android.network.data.response.BaseResponse;
import com.dormetro.android.network.data.response.CodeLoginResponse;
import com.dormetro.android.network.data.response.DeviceRegistResponse;
import com.dormetro.android.network.data.response.HomeStateResponse;
import com.dormetro.android.network.data.response.InviteResponse;
import com.dormetro.android.network.data.response.LoginResponse;
import com.dormetro.android.network.data.response.MyProfileResponse;
import com.dormetro.android.network.data.response.NoticePopupResponse;
import com.dormetro.android.network.data.response.UserProfileResponse;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The device, the account and its settings. ApiFactory's interceptor sends the login token to the
 * paths with "/passcode" and "/user/lock" (and "/change/pwd" after a temporary password), the
 * access token to the others.
 */
public interface UserInfoService {
    /**
     * A null argument leaves that field out of the form rather than sending it empty.
     */
    @FormUrlEncoded
    @POST("v1/device")
    Observable<DeviceRegistResponse> deviceRegist(@Field("clientId") String clientId, @Field("os") String os,
            @Field("osVersion") String osVersion, @Field("model") String model,
            @Field("pushToken") String pushToken, @Field("appVer") String appVer);

    /**
     * Names the device by uuid and sends only the fields listed here; unlike deviceRegist it
     * carries no clientId, os or model.
     */
    @FormUrlEncoded
    @POST("v1/device/info")
    Observable<BaseResponse> deviceInfo(@Field("uuid") String uuid, @Field("osVersion") String osVersion,
            @Field("pushToken") String pushToken, @Field("appVer") String appVer);

    /**
     * Email and password are CharSequence, so an EditText's text can be passed directly; Retrofit
     * sends its toString().
     */
    @FormUrlEncoded
    @POST("v1/user/login")
    Observable<LoginResponse> login(@Field("deviceUuid") String deviceUuid, @Field("email") CharSequence email,
            @Field("password") CharSequence password);

    @GET("v1/user/detail")
    Observable<LoginResponse> getUserDetailAll();

    @GET("v1/user/me")
    Observable<MyProfileResponse> getMyProfile();

    @GET("v1/user/profile")
    Observable<UserProfileResponse> getUserProfile(@Query("uid") String uid);

    /**
     * codeLogin, regLock and changePasscodeConfirm all answer CodeLoginResponse.
     */
    @FormUrlEncoded
    @POST("v1/user/passcode/login")
    Observable<CodeLoginResponse> codeLogin(@Field("code") String code);

    /**
     * The code and its repeat are both sent; nothing in this declaration compares them.
     */
    @FormUrlEncoded
    @POST("v1/user/lock")
    Observable<CodeLoginResponse> regLock(@Field("code") String code, @Field("codeConfirm") String codeConfirm);

    @FormUrlEncoded
    @POST("v1/user/passcode/confirm")
    Observable<CodeLoginResponse> changePasscodeConfirm(@Field("code") String code);

    @FormUrlEncoded
    @POST("v1/user/pwd/confirm")
    Observable<BaseResponse> changePwdConfirm(@Field("password") String password);

    /**
     * Sends vph as given, along with the new password twice.
     */
    @FormUrlEncoded
    @POST("v1/user/change/pwd")
    Observable<BaseResponse> changePwd(@Field("vph") String vph, @Field("pwd") String pwd, @Field("pwdRe") String pwdRe);

    @POST("v1/user/logout")
    Observable<BaseResponse> logout();

    @GET("v1/user/service/state")
    Observable<BaseResponse> getServiceState();

    /**
     * The leave reason goes as the LeaveType's string form, along with the free text.
     */
    @FormUrlEncoded
    @POST("v1/user/leave")
    Observable<BaseResponse> leave(@Field("type") LeaveType type, @Field("text") String text);

    /**
     * The os argument is a query parameter, so it filters the popup list on the server side.
     */
    @GET("v1/user/popup")
    Observable<NoticePopupResponse> getNoticePopupList(@Query("os") String os);

    @GET("v1/user/home")
    Observable<HomeStateResponse> getHomeState();

    @FormUrlEncoded
    @POST("v1/user/push/state")
    Observable<BaseResponse> setPushState(@Field("state") boolean state);

    @GET("v1/user/push")
    Observable<BaseResponse> getPushSetting();

    /**
     * onPushService and offPushService take the same type argument; only the path decides whether
     * it is switched on or off.
     */
    @FormUrlEncoded
    @POST("v1/user/push/on")
    Observable<BaseResponse> onPushService(@Field("type") PushReceiveAgreeType type);

    @FormUrlEncoded
    @POST("v1/user/push/off")
    Observable<BaseResponse> offPushService(@Field("type") PushReceiveAgreeType type);

    @FormUrlEncoded
    @POST("v1/user/push/preview")
    Observable<BaseResponse> setPushPreview(@Field("preview") boolean preview);

    @FormUrlEncoded
    @POST("v1/user/terms")
    Observable<BaseResponse> termsAgree(@Field("type") TermsType type, @Field("agree") boolean agree);

    @GET("v1/user/invite")
    Observable<InviteResponse> inviteList();

    /**
     * The invite id goes as the decimal string of the long.
     */
    @FormUrlEncoded
    @POST("v1/user/invite")
    Observable<BaseResponse> inviteCreate(@Field("id") long inviteId);

    @FormUrlEncoded
    @POST("v1/user/coupon")
    Observable<BaseResponse> registCoupon(@Field("code") String code);

    @FormUrlEncoded
    @POST("v1/user/help")
    Observable<BaseResponse> setHelp(@Field("type") HelpType type, @Field("content") String content,
            @Field("referenceInfo") String referenceInfo);

    /**
     * setProfileDetail and setFirstProfileDetail send the same body type; only the path differs.
     */
    @POST("v1/user/profile/detail")
    Observable<BaseResponse> setProfileDetail(@Body UserProfileDetail detail);

    @POST("v1/user/profile/first")
    Observable<BaseResponse> setFirstProfileDetail(@Body UserProfileDetail detail);

    /**
     * Same path as blockState: POST with a uid form field adds the block, and GET with a uid query
     * reads its state.
     */
    @FormUrlEncoded
    @POST("v1/user/block")
    Observable<BaseResponse> addBlockUser(@Field("uid") String uid);

    @GET("v1/user/block")
    Observable<BaseResponse> blockState(@Query("uid") String uid);
}
