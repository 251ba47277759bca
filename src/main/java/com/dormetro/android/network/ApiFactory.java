/*
 * Builds Retrofit service proxies for the server API and runs each of their calls through an
 * OkHttp interceptor that handles authentication. Each create method makes a fresh Retrofit
 * instance with the same base URL, Gson conversion, RxJava 2 call adapters and a new client from
 * defaultClient(). On each request the interceptor first checks connectivity. It then chooses
 * between the login token (for passcode, lock and temporary-login password-change requests) and
 * the saved access token, refreshing an expired one through a separate direct POST before the
 * request goes on. Tokens are shared through AppPref and the SisApp companion, and error statuses
 * in the reply become the app's exception types.
 */
package com.dormetro.android.network;

import com.auth0.android.jwt.JWT;
import com.google.gson.Gson;
import com.dormetro.android.SisApp;
import com.dormetro.android.network.data.response.BaseResponse;
import com.dormetro.android.network.data.response.CodeLoginResponse;
import com.dormetro.android.network.service.AppService;
import com.dormetro.android.network.service.BoardService;
import com.dormetro.android.network.service.ChatService;
import com.dormetro.android.network.service.DormantService;
import com.dormetro.android.network.service.ImagesService;
import com.dormetro.android.network.service.LogService;
import com.dormetro.android.network.service.MeetService;
import com.dormetro.android.network.service.PeopleService;
import com.dormetro.android.network.service.SignupService;
import com.dormetro.android.network.service.SubscriptionsService;
import com.dormetro.android.network.service.UserInfoService;
import com.dormetro.android.utils.AppPref;

import app.ui.NetworkExtensionsKt;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okhttp3.logging.HttpLoggingInterceptor;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.exception.AuthException;
import app.exception.ApiException;
import app.exception.LoginExpiredException;
import app.exception.NetworkException;

import com.dormetro.android.R;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;


public final class ApiFactory {

    /**
     * The create methods below differ only in the interface handed to Retrofit.create. The base
     * URL is read again on each call, so a changed dormetro.api.url property affects only services
     * created afterwards.
     */
    public final UserInfoService createUserInfoService(){
         // Retrofit requires the base URL to end with a slash, and the default from ApiFactoryKt
         // does.
         return (UserInfoService) new Retrofit.Builder()
                 .baseUrl(ApiFactoryKt.getBaseUrl())
                 .client(defaultClient())
                 .addConverterFactory(GsonConverterFactory.create())
                 .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                 .build().create(UserInfoService.class);
    }

    public final BoardService createBoardService(){
        return (BoardService) new Retrofit.Builder()
                .baseUrl(ApiFactoryKt.getBaseUrl())
                .client(defaultClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(BoardService.class);
    }

    public final SignupService createSignupService(){
        return (SignupService)  new Retrofit.Builder()
                .baseUrl(ApiFactoryKt.getBaseUrl())
                .client(defaultClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(SignupService.class);
    }

    public final PeopleService createPeopleService(){
        return (PeopleService)  new Retrofit.Builder()
                .baseUrl(ApiFactoryKt.getBaseUrl())
                .client(defaultClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(PeopleService.class);
    }

    public final MeetService createMeetService(){
        return (MeetService)  new Retrofit.Builder()
                .baseUrl(ApiFactoryKt.getBaseUrl())
                .client(defaultClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(MeetService.class);
    }

    public final ChatService createChatService(){
        return (ChatService)  new Retrofit.Builder()
                .baseUrl(ApiFactoryKt.getBaseUrl())
                .client(defaultClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(ChatService.class);
    }

    public final AppService createAppService(){
        return (AppService)  new Retrofit.Builder()
                .baseUrl(ApiFactoryKt.getBaseUrl())
                .client(defaultClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(AppService.class);
    }
    
    public final LogService createLogService(){
        return (LogService)  new Retrofit.Builder()
                .baseUrl(ApiFactoryKt.getBaseUrl())
                .client(defaultClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(LogService.class);
    }

    public final SubscriptionsService createSubscriptionsService(){
        return (SubscriptionsService)  new Retrofit.Builder()
                .baseUrl(ApiFactoryKt.getBaseUrl())
                .client(defaultClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(SubscriptionsService.class);
    }

    public final ImagesService createImagesService(){
        return (ImagesService) new Retrofit.Builder()
                .baseUrl(ApiFactoryKt.getBaseUrl())
                .client(defaultClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(ImagesService.class);
    }

    public final DormantService createDormantService(){
        return (DormantService) new Retrofit.Builder()
                .baseUrl(ApiFactoryKt.getBaseUrl())
                .client(defaultClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(DormantService.class);
    }

    /**
     * A new client is built for each service, so each service has its own connection pool and
     * interceptor instance. The authorization interceptor is added first, so the logging
     * interceptor sees the request with the headers it adds.
     */
    private final OkHttpClient defaultClient() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // Only the connect timeout is raised to 120 seconds; read and write timeouts keep OkHttp's
        // defaults.
        return (new OkHttpClient.Builder()).addInterceptor(new AuthorizationInterceptor()).connectTimeout(120L, TimeUnit.SECONDS).addInterceptor(loggingInterceptor).build();
    }


    /**
     * Static, so it holds no reference to the factory and reads all token state from AppPref and
     * the SisApp companion.
     */
    public final static class AuthorizationInterceptor implements Interceptor {
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException, AuthException, LoginExpiredException, NetworkException, ApiException {

            SisApp.Companion companion = SisApp.Companion;
            AppPref appPref = AppPref.instance;

            // Fails before any header work when the device reports no network, so no token refresh
            // is attempted offline.
            if (!NetworkExtensionsKt.isNetworkAvailable(companion.getContext())) {
                throw new NetworkException("네트워크 연결을 확인해주세요.");
            }

            Request.Builder requestBuilder = null;
            Request originRequest = null;
            if (chain != null) {
                originRequest = chain.request();
            }

            if (originRequest != null) {
                requestBuilder = originRequest.newBuilder();
            }

            // The refresh calls below set the same User-Agent themselves because they bypass this
            // interceptor.
            requestBuilder.addHeader("User-Agent", "SisAndroid/1.8.10");

            // Paths are matched as substrings of the full URL, so any URL containing "/passcode"
            // counts, wherever that text appears.
            boolean isPassCodeReq = originRequest.url().toString().contains("/passcode");
            boolean isLockCodeReq = originRequest.url().toString().contains("/user/lock");

            // Password changes take this branch only while AppPref reports a temporary login; a
            // "/change/pwd" URL with isTempLogin() false falls to the access-token branch.
            if ((isPassCodeReq || isLockCodeReq) || (appPref.isTempLogin() && originRequest.url().toString().contains("/change/pwd"))){
                String loginToken = appPref.getLoginToken();
                // A blank stored login token ends the request here; because of trim(), a token of
                // only spaces counts as missing.
                if (loginToken.trim().isEmpty()) {
                    throw new LoginExpiredException("No login token. require get login token.");
                }

                // isExpired(2) checks the expiry with 2 seconds of leeway for clock skew. An
                // unexpired token goes straight into the header in the else branch.
                if (new JWT(loginToken).isExpired(2)) {
                    String loginRefreshToken = appPref.getLoginRefreshToken();

                    // The refresh token must itself still be valid; otherwise the user has to log
                    // in again.
                    if (new JWT(loginRefreshToken).isExpired(2)) {
                        throw new LoginExpiredException("LoginRefreshToken is Expired. Please login.");
                    }

                    // POST with an empty body: the refresh token travels only in the Authorization
                    // header.
                    RequestBody emptyBody = RequestBody.create(null, new byte[0]);
                    // A plain client is used instead of the chain so this call does not pass
                    // through this interceptor and its token checks again. It also runs with
                    // OkHttp's default timeouts.
                    OkHttpClient overrideClient = new OkHttpClient();
                    Request.Builder overrideBuilder = new Request.Builder();
                    // The path is joined by string concatenation, so it relies on the base URL
                    // ending in a slash.
                    overrideBuilder.url(ApiFactoryKt.getBaseUrl() + "v1/user/refresh/login");
                    overrideBuilder.method("POST", emptyBody);
                    overrideBuilder.addHeader("User-Agent", "SisAndroid/1.8.10");
                    overrideBuilder.addHeader("Authorization", "Bearer " + loginRefreshToken);

                    try {
                        Response overrideResponse = overrideClient.newCall(overrideBuilder.build()).execute();
                        // Any status other than 200 is treated as an expired login.
                        if (overrideResponse.code() != 200) {
                                    throw new LoginExpiredException("IOException occurred get login refresh token.");
                        }

                        ResponseBody body = overrideResponse.body();
                        String newTokenResponse = body != null ? body.string() : null;
                        // The reply is read as a BaseResponse, and the new pair comes from its
                        // result items "token" and "refreshToken". Both are stored together.
                        BaseResponse responseBody = new Gson().fromJson(newTokenResponse, BaseResponse.class);
                        String newToken = responseBody.getResultItem("token");
                        String newRefreshToken = responseBody.getResultItem("refreshToken");
                        appPref.setLoginToken(newToken, newRefreshToken);

                        // After a refresh only passcode requests continue. Lock and
                        // password-change requests stop with AuthException, but the fresh tokens
                        // are already saved, so repeating the request finds an unexpired login
                        // token and takes the else branch.
                        if (!originRequest.url().toString().contains("/passcode")) {
                            throw new AuthException("Login Token Refresh. Go get a pass token.");
                        }

                        requestBuilder.addHeader("Authorization", "Bearer " + newToken);

                    } catch (IOException e) {
                        // A network failure during this refresh is reported as an expired login,
                        // not as a network error.
                        throw new LoginExpiredException("IOException occurred get login refresh token.");
                    }
                } else {
                    requestBuilder.addHeader("Authorization", "Bearer " + loginToken);
                }
            } else {
                /* Access token 만료시 refresh token 으로 재 발급 받음. */
                if (!companion.getSavedToken().trim().isEmpty() && new JWT(companion.getSavedToken()).isExpired(2)) {
                    // Reached only when a saved access token exists and has expired. An empty
                    // saved token skips the refresh, and the request later goes out without
                    // Authorization.
                    String accessRefreshToken = appPref.getAccessRefreshToken();

                    // Unlike the login branch, an expired refresh token here raises AuthException.
                    if (new JWT(accessRefreshToken).isExpired(2)) {
                        throw new AuthException("Refresh token expired.");
                    }

                    RequestBody emptyBody = RequestBody.create(null, new byte[0]);
                    OkHttpClient overrideClient = new OkHttpClient();
                    Request.Builder overrideBuilder = new Request.Builder();
                    overrideBuilder.url(ApiFactoryKt.getBaseUrl() + "v1/user/refresh");
                    overrideBuilder.method("POST", emptyBody);
                    overrideBuilder.addHeader("User-Agent", "SisAndroid/1.8.10");
                    overrideBuilder.addHeader("Authorization", "Bearer " + accessRefreshToken);

                    try {
                        Response overrideResponse = overrideClient.newCall(overrideBuilder.build()).execute();

                        // Only a 200 reply updates the tokens, in both AppPref and the companion.
                        // Any other status leaves the saved token unchanged, and the request below
                        // still carries it.
                        if (overrideResponse.code() == 200) {
                            ResponseBody body = overrideResponse.body();
                            String newTokenResponse = body != null ? body.string() : null;
                            // This reply is parsed as CodeLoginResponse with direct token getters,
                            // not through the BaseResponse result items used for the login
                            // refresh.
                            CodeLoginResponse responseBody = new Gson().fromJson(newTokenResponse, CodeLoginResponse.class);
                            String newToken = responseBody.getToken();
                            String newRefreshToken = responseBody.getRefreshToken();
                            appPref.setAccessToken(newToken, newRefreshToken);
                            companion.setSavedToken(responseBody.getToken());
                        }

                    } catch (IOException e) {
                        // An I/O failure in the access refresh is reported as AuthException.
                        throw new AuthException("IOException occurred get refresh token.");
                    }
                }

                // Reads the companion again so that a token refreshed just above is the one sent.
                if (!companion.getSavedToken().trim().isEmpty()) {
                    requestBuilder.addHeader("Authorization", "Bearer " + companion.getSavedToken());
                }
            }

            // Status mapping below happens only after the whole downstream chain, including
            // logging, has returned.
            Response mainResponse = chain.proceed(requestBuilder.build());
            // The fallback message comes from the app's string resources, so it needs the
            // companion's context.
            String defErrMsg = companion.getContext().getString(R.string.msg_error);

            // For a passcode request a 401 or 403 means the login token was refused, so
            // LoginExpiredException is used. Every other request gets AuthException carrying the
            // server's reason phrase.
            if (mainResponse.code() == 401 || mainResponse.code() == 403) {
                if(originRequest.url().toString().contains("/passcode")){
                    throw new LoginExpiredException(mainResponse.message());
                }

                throw new AuthException(mainResponse.message());
            }else if(mainResponse.code() == 400){
                // A 400 reply loses the server's message and carries only the generic one.
                throw new ApiException(defErrMsg);
            }else if(mainResponse.code() == 503){
                // The leading throw only satisfies flow analysis, because sneakyThrow never
                // returns normally.
                throw sneakyThrow(new Exception(defErrMsg));
            }

            // All other statuses, including 500 and other 4xx codes, reach the caller as a normal
            // response.
            return mainResponse;
        }

        /* Rethrows a checked exception that the interceptor signature does not declare. */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast to T is erased at runtime, so the checked exception passes through
            // unwrapped.
            throw (T) thrown;
        }
    }

}
