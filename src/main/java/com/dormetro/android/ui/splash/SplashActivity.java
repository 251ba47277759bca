/*
 * Decides where a cold start goes: to intro, passcode lock, main screen, blocked-account screen,
 * or a blocking alert. onCreate sets up the splash, keeps a chat launch intent, marks a tapped
 * push as read, stores the push token, checks Play Services and asks for fine location. Once
 * permission is granted, requestAppInit calls the init endpoint, enforces the required version,
 * then registers or updates the device. checkTokenAndRefresh then either routes directly or
 * throws, and the init error consumer turns that exception into a screen. Shared fields carry the
 * version data, the notice index, the forwarded intent and the Play Services flag between these
 * steps.
 */
package com.dormetro.android.ui.splash;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.splashscreen.SplashScreen;

import com.auth0.android.jwt.JWT;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.dormetro.android.SisApp;
import com.dormetro.android.network.data.response.BaseResponse;
import com.dormetro.android.network.data.response.CodeLoginResponse;
import com.dormetro.android.network.data.response.DeviceRegistResponse;
import com.dormetro.android.network.service.UserInfoService;
import com.dormetro.android.ui.common.BlockAccountActivity;
import com.dormetro.android.ui.intro.IntroActivity;
import com.dormetro.android.ui.lock.LockActivity;
import com.dormetro.android.ui.main.MainActivity;
import com.dormetro.android.utils.LogUtil;
import com.dormetro.android.utils.AppPref;
import com.dormetro.android.utils.PermissionHelper;

import app.base.BaseActivity;

import app.exception.AuthException;
import app.exception.LoginExpiredException;
import app.exception.RequireUpdateException;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Locale;
import java.util.UUID;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import com.dormetro.android.R;

/**
 * Each start method and every dialog path ends in finish(), so this screen never stays on the back
 * stack.
 */
public final class SplashActivity extends BaseActivity {
    public static final Companion companion = new Companion();

    /**
     * Stays -1 until the init response is parsed. It is then sent as "extra_noti_idx" to the main
     * screen, and to the lock screen when a chat intent is forwarded.
     */
    private long lastNotiIdx = -1L;

    /**
     * Filled from the init response before the update check, so the update alert can show
     * recentVersionName. requireVersionCode is compared against 78 to decide whether to block.
     */
    private int recentVersionCode = -1;
    private int requireVersionCode = -1;
    private String recentVersionName;

    /**
     * Set by checkPlayServices(). When true, startIntroActivity, startLockActivity and routeAfterLogin
     * return without navigating, and the Play Services error dialog closes the screen on dismiss
     * instead.
     */
    private boolean playServicesUnavailable;

    /**
     * Holds the launching intent only when its action is one of the two chat actions checked in
     * onCreate. When it is null, main and lock are started with plain intents.
     */
    private Intent sendIntent;
    /**
     * Created in onCreate with request code 1000. onRequestPermissionsResult relies on it already
     * being set.
     */
    private PermissionHelper permissionManager;

    /**
     * Reached from the permission callback in onCreate, after location updates have been stopped.
     */
    private void onInitPermissionGranted() {
        requestAppInit();
    }

    /**
     * Runs init, the version check and device registration on the io scheduler, then handles the
     * result on the main thread. Every outcome, including the token check's exceptions, ends in
     * exactly one route or dialog.
     */
    private void requestAppInit() {
        final SplashActivity activity = this;

        // A response with isSuccess() false throws, so it lands in the generic error branch.
        Disposable disposable = SisApp.Companion.getAppService().init("ANDROID")
                                        .filter(response -> {
                                            if (!response.isSuccess()) {
                                                throw new Exception("init response not success. exception");
                                            }
                                            return true;
                                        })
                                        .filter(response -> {
                                            // A non-empty result message fails the chain even when
                                            // isSuccess() was true. Like any other plain
                                            // exception, it reaches the final else branch.
                                            String rs = response.getResultMessage();

                                            if (!(rs == null || rs.length() == 0)) {
                                                throw new Exception("result messaget not empty. exception");
                                            }

                                            // A missing code fails checkNotNull and a non-numeric
                                            // one makes parseInt throw. Either way the error
                                            // reaches the final else branch, not the update alert.
                                            this.recentVersionName = response.getResultItem("recentVerName");
                                            String recentVerCode = response.getResultItem("recentVerCode");
                                            Intrinsics.checkNotNull(recentVerCode);
                                            this.recentVersionCode = Integer.parseInt(recentVerCode);
                                            String requireVerCode = response.getResultItem("requireVerCode");
                                            Intrinsics.checkNotNull(requireVerCode);
                                            this.requireVersionCode = Integer.parseInt(requireVerCode);
                                            String lastNotiIdx = response.getResultItem("lastNotiIdx");
                                            Intrinsics.checkNotNull(lastNotiIdx);
                                            this.lastNotiIdx = Long.parseLong(lastNotiIdx);

                                            // The check is inclusive. A requireVerCode of 78
                                            // throws and shows the update alert, while 77 lets the
                                            // chain go on to device registration.
                                            if (78 <= activity.requireVersionCode) {
                                                throw new RequireUpdateException("require update");
                                            }
                                            return true;
                                         })
                                         .flatMap(t -> {
                                            // With no stored device UUID, a new random client id
                                            // is registered. Otherwise the stored UUID is sent
                                            // with the current OS version and push token. The push
                                            // token is read from preferences here, and the
                                            // Firebase request started in onCreate stores it only
                                            // when its listener runs.
                                            String savedToken = AppPref.instance.getDeviceUuid();
                                             boolean isEmpty = savedToken == null || savedToken.length() == 0;

                                             if (isEmpty) {
                                                 UserInfoService userInfoService = SisApp.Companion.getUserInfoService();
                                                 String clientId = UUID.randomUUID().toString();
                                                 String version = Build.VERSION.RELEASE;
                                                 String device = Build.MODEL;
                                                 String pushToken = AppPref.instance.getDevicePushToken();

                                                 String os = "ANDROID";
                                                 return userInfoService.deviceRegist(clientId, os, version, device, pushToken, "1.8.10");
                                             } else {
                                                 UserInfoService userInfoService = SisApp.Companion.getUserInfoService();
                                                 String version = Build.VERSION.RELEASE;
                                                 String pushToken = AppPref.instance.getDevicePushToken();

                                                 return userInfoService.deviceInfo(savedToken, version, pushToken, "1.8.10");
                                             }
                                         })
                                         .subscribeOn(Schedulers.io())
                                         .observeOn(AndroidSchedulers.mainThread())
                                         .subscribe(response -> {
                                             // checkTokenAndRefresh runs here on the main thread
                                             // and makes blocking OkHttp calls. Its AuthException
                                             // or LoginExpiredException is thrown out of this
                                             // consumer and routed by the error handler below.
                                             if (response instanceof DeviceRegistResponse) {
                                                 // The UUID is saved before the token check, so the
                                                 // next launch takes the deviceInfo branch instead of
                                                 // registering again.
                                                 DeviceRegistResponse registResponse = (DeviceRegistResponse) response;

                                                 if (!registResponse.isSuccess()) {
                                                     LogUtil.instance.logDebug("DeviceRegist Fail, msg : " + registResponse.getResultMessage());
                                                     throw new Exception(registResponse.getResultMessage());
                                                 }

                                                 // A successful registration without a UUID fails
                                                 // checkNotNull, and that error goes to the error
                                                 // consumer below.
                                                 String uuid = registResponse.getUuid();
                                                 Intrinsics.checkNotNull(uuid);
                                                 AppPref.instance.setDeviceUuid(uuid);
                                                 activity.checkTokenAndRefresh();
                                             } else {
                                                 // A null response leaves isSuccess null, and
                                                 // checkNotNull throws into the error consumer. A
                                                 // failed response throws with its own message.
                                                 Boolean isSuccess;
                                                 if (response != null) {
                                                     isSuccess = response.isSuccess();
                                                 } else {
                                                     isSuccess = null;
                                                 }
                                                 Intrinsics.checkNotNull(isSuccess);
                                                 if (!isSuccess) {
                                                     LogUtil.instance.logDebug("Device set Info Fail, msg : " + response.getResultMessage());
                                                     throw new Exception(response.getResultMessage());
                                                 }

                                                 activity.checkTokenAndRefresh();
                                             }

                                        }, e -> {
                                            // Order matters: LoginExpiredException is tested before
                                            // AuthException, so the more specific routing wins if
                                            // one type extends the other.
                                            if (e instanceof RequireUpdateException) {
                                                // The confirm action opens the store, which finishes
                                                // the screen. Cancel or dismiss finishes directly,
                                                // so the app cannot continue on an outdated version.
                                                activity.showAlertWithCancel(
                                                        "\uC2DC\uC2A4 " + activity.recentVersionName + " \uBC84\uC804\uC774 \uC5C5\uB370\uC774\uD2B8 \uB418\uC5C8\uC2B5\uB2C8\uB2E4.\n"
                                                                + "\uC571\uC744 \uC5C5\uB370\uC774\uD2B8 \uD574\uC8FC\uC138\uC694.",
                                                              v -> {
                                                                activity.openAppStore();
                                                              },
                                                              di -> {
                                                                activity.finish();
                                                              });
                                            } else if (e instanceof LoginExpiredException) {
                                                LogUtil.instance.printSystem("startIntroActivity - before LoginExpiredException");

                                                // Reached when the login refresh token is expired,
                                                // its refresh call returns non-200, or that call
                                                // fails with an IOException.
                                                activity.startIntroActivity();
                                            } else if (e instanceof AuthException) {
                                                // Reached after a successful login-token refresh as
                                                // well as after any failed access-token refresh. The
                                                // user then enters the passcode.
                                                activity.startLockActivity();
                                            } else if (e instanceof ConnectException) {
                                                // Server error...
                                                activity.fetchRemoteConfig();
                                            } else {
                                                Intrinsics.checkNotNull(e);
                                                // handleError from BaseActivity gets the first
                                                // chance at the error. Only when it returns false is
                                                // the generic unavailable alert shown.
                                                if (!activity.handleError(e)) {
                                                    // 예외처리 되지 않은 오류 Network... Timeout..
                                                    e.printStackTrace();
                                                    LogUtil.instance.logDebug("예외처리 되지 않은 오류 수신! message: " + e.getMessage());
                                                    activity.showServiceUnavailable();
                                                }
                                            }
                                        });
        addDisposable(disposable);
    }

    /**
     * Shows the "init_message" remote-config value as a blocking alert after a ConnectException.
     * Loading is shown until the fetch completes. The fetch timeout is set to 3600 seconds, and
     * defaults come from R.xml.remote_config_defaults.
     */
    private final void fetchRemoteConfig() {
        showLoading();
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                                                              .setFetchTimeoutInSeconds(3600L)
                                                              .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        SplashActivity activity = this;
        remoteConfig.fetchAndActivate()
                    .addOnCompleteListener(this, task -> {
                        // Loading is hidden before either dialog, whether or not the fetch
                        // succeeded.
                        activity.hideLoading();
                        if (task.isSuccessful()) {
                            // This is the activated value, or the XML default when nothing was
                            // fetched. Both alert actions finish the screen.
                            String message = remoteConfig.getString("init_message");

                            activity.showAlertWithCancel(message,
                                                          v -> {
                                                              activity.finish();
                                                          },
                                                           dv -> {
                                                               activity.finish();
                                                          });
                        } else {
                            // A failed fetch falls back to the same unavailable alert as other
                            // unhandled errors.
                            activity.showServiceUnavailable();
                        }
                    });
    }

    /**
     * A result code of 0 means Play Services is available and nothing happens. Any other code sets
     * the flag that blocks navigation, shows the resolution dialog when one exists, and posts an
     * error notification.
     */
    private final void checkPlayServices() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != 0) {
            this.playServicesUnavailable = true;
            // getErrorDialog returns null for codes without a user-facing resolution. The flag is
            // still set, so routing stays blocked and the notification is the only visible signal.
            Dialog errorDialog = googleApiAvailability.getErrorDialog(this, resultCode, -1);
            if (errorDialog != null) {
                SplashActivity activity = this;
                errorDialog.setOnDismissListener(di -> {
                    activity.finish();
                });
            }
            if (errorDialog != null) {
                errorDialog.show();
            }
            googleApiAvailability.showErrorNotification(this, resultCode);
        }
    }

    /**
     * Runs only when SisApp holds no saved token. It falls back to the stored login tokens and
     * never calls the network.
     */
    private final void checkTokenExistence() {
        String accessToken = AppPref.instance.getLoginToken();
        if (!StringsKt.isBlank(accessToken)) {
            LogUtil.instance.logDebugWithTag("SplashActivity", "tokenCheckFlow > token is Blank AND loginToken is Not Blank");
            String refreshToken = AppPref.instance.getLoginRefreshToken();
            JWT jwt = new JWT(accessToken);
            // Both tokens must be expired with a 2-second leeway to go to intro. If either one is
            // still valid, the user goes to the lock screen. For example, an expired login token
            // with a valid refresh token leads to lock.
            if (jwt.isExpired(2) && new JWT(refreshToken).isExpired(2)) {
                LogUtil.instance.logDebugWithTag("SplashActivity", "tokenCheckFlow > loginToken AND loginRefreshToken is Expired - go IntroActivity");
                LogUtil.instance.printSystem("startIntroActivity - before tokenCheckFlow > loginToken AND loginRefreshToken is Expired - go IntroActivity");

                startIntroActivity();
            } else {
                LogUtil.instance.logDebugWithTag("SplashActivity", "tokenCheckFlow > loginToken OR loginRefreshToken is Not Expired - go LockActivity");
                startLockActivity();
            }
        } else {
            LogUtil.instance.logDebugWithTag("SplashActivity", "tokenCheckFlow > token is Blank AND loginToken is Blank - go IntroActivity");

            LogUtil.instance.printSystem("startIntroActivity - before tokenCheckFlow > token is Blank AND loginToken is Blank - go IntroActivity");
            startIntroActivity();
        }
    }

    /**
     * Tries the store app's market URI first, then the web store page, then shows a toast. Each
     * path finishes the screen, so the update block cannot be bypassed by returning here.
     */
    private final void openAppStore() {
        Uri uri = Uri.parse("market://details?id=com.dormetro.android");
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        // The combined flag value is kept as given.
        intent.addFlags(1208483840);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
            finish();
            return;
        }
        Intent intent2 = new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=com.dormetro.android"));
        if (intent2.resolveActivity(getPackageManager()) != null) {
            startActivity(intent2);
            finish();
            return;
        }
        showToastDefault("\uC9C0\uC6D0\uD560 \uC218 \uC788\uB294 \uC571\uC774 \uC5C6\uC2B5\uB2C8\uB2E4.", 0);
        finish();
    }

    /**
     * Runs only when the profile is not known to be registered and has not been checked before.
     * Every result, including network failure, ends in startMainActivity.
     */
    private final void fetchMyProfile() {
        SplashActivity activity = this;
        Disposable disposable = SisApp.Companion.getUserInfoService().getMyProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    Boolean isSuccess;
                    if (response != null) {
                        isSuccess = response.isSuccess();
                    } else {
                        isSuccess = null;
                    }
                    Intrinsics.checkNotNull(isSuccess);
                    // Only a successful response marks the profile as checked. After that,
                    // routeAfterLogin goes straight to main on later launches.
                    if (isSuccess) {
                        AppPref.instance.setProfileRegisteredRequireChecked(true);

                        String resultItem = response.getResultItem("isProfileRegistered");
                        Intrinsics.checkNotNull(resultItem);
                        // The comparison ignores case, so "TRUE" or "True" count as registered and
                        // any other text counts as not registered. A missing item fails
                        // checkNotNull after the checked flag is already set. RxJava then passes
                        // that error to the error consumer, which also starts main.
                        String lowercase = resultItem.toLowerCase(Locale.ROOT);
                        AppPref.instance.setProfileRegistered(Intrinsics.areEqual(lowercase, "true"));
                    }
                    activity.startMainActivity();
                }, e -> {
                    if (e != null) {
                        e.printStackTrace();
                    }
                    activity.startMainActivity();
                });
        addDisposable(disposable);
    }

    /**
     * Forwards the chat intent's action and extras to MainActivity and always adds the notice
     * index. Without a chat intent, only the index is sent. The screen finishes in both cases.
     */
    private final void startMainActivity() {
        if (this.sendIntent != null) {
            Intent mainIntent = new Intent(this, MainActivity.class);
            Intent intent = this.sendIntent;
            Intrinsics.checkNotNull(intent);
            if (intent.getAction() != null) {
                Intent intent2 = this.sendIntent;
                Intrinsics.checkNotNull(intent2);
                mainIntent.setAction(intent2.getAction());
            }
            Intent intent3 = this.sendIntent;
            Intrinsics.checkNotNull(intent3);

            Bundle extras = null;
            if (intent3.getExtras() != null) {
                Intent intent4 = this.sendIntent;
                Intrinsics.checkNotNull(intent4);
                extras = intent4.getExtras();
            } else {
                // A chat intent without extras still gets a fresh bundle, so the notice index is
                // always delivered.
                extras = new Bundle();
            }
            Intrinsics.checkNotNull(extras);
            extras.putLong("extra_noti_idx", this.lastNotiIdx);
            mainIntent.putExtras(extras);
            startActivity(mainIntent);
        } else {
            Bundle bundle = new Bundle();
            bundle.putLong("extra_noti_idx", this.lastNotiIdx);

            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Both the confirm and the cancel paths finish the screen, so this alert ends the launch.
     */
    private final void showServiceUnavailable() {
        SplashActivity activity = this;

        activity.showAlertWithCancel("서비스를 이용할 수 없습니다.\n잠시 후 다시 시도해 주세요.",
                                     v -> {
                                         activity.finish();
                                     },
                                     di -> {
                                         activity.finish();
                                     });
    }

    /**
     * On API 31 and above, the platform splash view fades from full to zero alpha over 600 ms and
     * is removed when the fade ends. Older versions rely only on the compat install below.
     */
    private final void setupSplashScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            this.getSplashScreen().setOnExitAnimationListener(splashScreenView -> {
                ObjectAnimator fadeOut = ObjectAnimator.ofFloat(splashScreenView, "alpha", 1.0f, 0.0f);
                fadeOut.setDuration(600L);
                fadeOut.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // The view is removed only on a normal end. The cancel callback leaves it
                        // in place.
                        splashScreenView.remove();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }

                    @Override public void onAnimationStart(Animator animator) {
                    }
                });
                fadeOut.start();
            });
        }

        // The compat splash is installed after super.onCreate and before setContentView, which then
        // uses postSplashScreenTheme.
        SplashScreen.Companion.installSplashScreen(this);
    }

    /**
     * Returns without navigating while Play Services is unavailable. Intro gets no chat intent and
     * no notice index.
     */
    private final void startIntroActivity() {
        if (playServicesUnavailable) {
            return;
        }
        LogUtil.instance.printSystem("startIntroActivity");

        startActivity( new Intent(this, IntroActivity.class));
        finish();
    }

    /**
     * Returns without navigating while Play Services is unavailable. A forwarded chat intent's
     * action and extras go to LockActivity with the notice index added. A plain launch gets a bare
     * intent.
     */
    private final void startLockActivity() {
        if (playServicesUnavailable) {
            return;
        }
        LogUtil.instance.printSystem("startLockActivityWithSendIntent, sendIntent : " + sendIntent);

        if (sendIntent != null) {
            Intent lockIntent = new Intent(this, LockActivity.class);
            Intent intent = sendIntent;
            Intrinsics.checkNotNull(intent);
            if (intent.getAction() != null) {
                Intent intent2 = this.sendIntent;
                Intrinsics.checkNotNull(intent2);
                lockIntent.setAction(intent2.getAction());
            }
            Intent intent3 = this.sendIntent;
            Intrinsics.checkNotNull(intent3);
            // getExtras returns a copy, so adding the index does not change the stored intent.
            // This branch expects the chat intent to carry extras.
            Bundle extras = intent3.getExtras();
            Intrinsics.checkNotNull(extras);
            extras.putLong("extra_noti_idx", this.lastNotiIdx);
            lockIntent.putExtras(extras);
            startActivity(lockIntent);
        } else {
            startActivity( new Intent(this, LockActivity.class));
        }
        finish();
    }

    /**
     * Routing order after a valid token: a service block wins, then a registered or
     * already-checked profile goes to main. Only an unchecked, unregistered profile triggers the
     * profile fetch. For example, when blocked is false, registered is false and checked is true,
     * the user goes straight to main.
     */
    private final void routeAfterLogin() {
        if (playServicesUnavailable) {
            return;
        }

        if (AppPref.instance.isServiceBlock()) {
            startActivity( new Intent(this, BlockAccountActivity.class));
            finish();
        } else if (AppPref.instance.isProfileRegistered() || AppPref.instance.isProfileRegisteredRequireChecked()) {
            startMainActivity();
        } else {
           fetchMyProfile();
        }
    }

    /**
     * Runs on the main thread and makes blocking network calls. Outcomes: route directly, throw
     * AuthException (go to lock), or throw LoginExpiredException (go to intro).
     */
    private final void checkTokenAndRefresh() throws AuthException, LoginExpiredException {
        // Three tokens drive the decision: SisApp's saved token, the stored access refresh token,
        // and the stored login refresh token. Expiry checks on the first two use a 2-second
        // leeway. The login refresh token uses 1 second.
        LogUtil.instance.logDebugWithTag("SplashActivity", "tokenCheckFlow > SisApp.token [" + SisApp.Companion.getSavedToken() + "]");
        if (!StringsKt.isBlank(SisApp.Companion.getSavedToken())) {
            LogUtil.instance.logDebugWithTag("SplashActivity", "tokenCheckFlow > token is NotBlank");
            if (new JWT(SisApp.Companion.getSavedToken()).isExpired(2)) {
                LogUtil.instance.logDebugWithTag("SplashActivity", "tokenCheckFlow > token is expired");

                String accessRefreshToken = AppPref.instance.getAccessRefreshToken();
                // With the access refresh token expired, only the login refresh token can renew
                // the session. Success still sends the user to the passcode lock.
                if (new JWT(accessRefreshToken).isExpired(2)) {
                    String refreshToken = AppPref.instance.getLoginRefreshToken();
                    if (!new JWT(refreshToken).isExpired(1)) {
                        String str = null;
                        OkHttpClient refreshClient = new OkHttpClient();

                        try {
                            RequestBody emptyBody = RequestBody.create(null, new byte[0]);
                            // The API URL is derived from the base URL by swapping "/sis/" for
                            // "/api/". A base ending in "/sis/" becomes one ending in
                            // "/api/v1/user/refresh/login". A base without "/sis/" is used
                            // unchanged.
                            String refreshTokenUrl = com.dormetro.android.network.ApiFactoryKt.getBaseUrl().replace("/sis/", "/api/") + "v1/user/refresh/login";
                            Request tokenRefreshReq = new Request.Builder()
                                                              .url(refreshTokenUrl)
                                                              .method("POST", emptyBody)
                                                              .header("User-Agent", "SisAndroid/1.8.10")
                                                              .header("Authorization", "Bearer " + refreshToken)
                                                              .build();

                            // The call runs on the io scheduler while this thread waits. A non-200
                            // status is returned as a normal response, not as an exception.
                            Response tokenRefreshRes = executeOffMainThread(refreshClient, tokenRefreshReq);
                            if (tokenRefreshRes.code() == 200) {
                                ResponseBody body = tokenRefreshRes.body();
                                if (body != null) {
                                    str = body.string();
                                }

                                // A 200 response with a null body parses to null, and the next
                                // line throws a NullPointerException. Because that is not an
                                // IOException, it escapes this method and reaches the init error
                                // consumer's final branch.
                                BaseResponse response = new Gson().fromJson(str, BaseResponse.class);
                                String newToken = response.getResultItem("token");
                                String newRefreshToken = response.getResultItem("refreshToken");
                                Intrinsics.checkNotNull(newToken);
                                Intrinsics.checkNotNull(newRefreshToken);
                                // New login tokens are stored before AuthException is thrown, so
                                // the lock screen starts with the refreshed pair.
                                AppPref.instance.setLoginToken(newToken, newRefreshToken);

                                throw new AuthException("Login token 갱신완료. go input pass code.");
                            } else {
                                throw new LoginExpiredException("Login refresh token response code Fail. Go login.");
                            }
                        } catch (IOException e) {
                            // Only network and body-read failures arrive here. The AuthException
                            // and LoginExpiredException thrown inside the try are not IOExceptions
                            // and pass through unchanged.
                            throw new LoginExpiredException("IOException occurred get login refresh token.");
                        }
                    } else {
                        throw new LoginExpiredException("login refresh token expired.");
                    }

                } else {
                    LogUtil.instance.logDebugWithTag("SplashActivity", "tokenCheckFlow > refreshToken is not expired - go token refresh");

                    // This refresh uses the access refresh token against "/v1/user/refresh". On
                    // success it routes directly instead of sending the user to the lock screen.
                    RequestBody emptyBody = RequestBody.create(null, new byte[0]);
                    OkHttpClient client = new OkHttpClient();
                    String tokenRefreshUrl = com.dormetro.android.network.ApiFactoryKt.getBaseUrl().replace("/sis/", "/api/") + "v1/user/refresh";
                    Request tokenRefreshReq = new Request.Builder()
                                                      .url(tokenRefreshUrl)
                                                      .method("POST", emptyBody)
                                                      .header("User-Agent", "SisAndroid/1.8.10")
                                                      .header("Authorization", "Bearer " + accessRefreshToken)
                                                      .build();

                    try {
                        Response tokenRefreshRes = executeOffMainThread(client, tokenRefreshReq);
                        // A non-200 response throws AuthException, so the user goes to the
                        // passcode lock.
                        if (tokenRefreshRes.code() == 200) {
                            ResponseBody body = tokenRefreshRes.body();
                            String str = null;
                            if (body != null) {
                                str = body.string();
                            }
                            CodeLoginResponse response = new Gson().fromJson(str, CodeLoginResponse.class);
                            String newToken = response.getToken();
                            Intrinsics.checkNotNull(newToken);
                            String newRefreshToken = response.getRefreshToken();
                            Intrinsics.checkNotNull(newRefreshToken);
                            // Both the stored access pair and SisApp's in-memory saved token are
                            // updated before routing, so later requests use the new token.
                            AppPref.instance.setAccessToken(newToken, newRefreshToken);

                            String token = response.getToken();
                            Intrinsics.checkNotNull(token);

                            SisApp.Companion.setSavedToken(token);

                            routeAfterLogin();
                        } else {
                            throw new AuthException("Access refresh token response code Fail. go input pass code.");
                        }
                    } catch (IOException e) {
                        throw new AuthException("IOException occurred get refresh token.");
                    }
                }
            } else {

                LogUtil.instance.logDebugWithTag("SplashActivity", "tokenCheckFlow > token is not expired - to MainActivity" );
                // A saved token that is still valid skips all network calls.
                routeAfterLogin();
            }
        } else {
            checkTokenExistence();
        }
    }

    /**
     * Runs a blocking OkHttp call on the io scheduler and waits on the calling thread for the
     * result. The whole body is buffered, so the returned response can be read without further
     * I/O.
     */
    private static Response executeOffMainThread(OkHttpClient client, Request request) throws IOException {
        try {
            return Observable.fromCallable(() -> {
                                 Response response = client.newCall(request).execute();
                                 ResponseBody body = response.body();
                                 // The body is read here too, so the main thread reads no socket.
                                 return body == null ? response
                                         : response.newBuilder().body(ResponseBody.create(body.contentType(), body.bytes())).build();
                             })
                             .subscribeOn(Schedulers.io())
                             .blockingFirst();
        } catch (RuntimeException e) {
            // blockingFirst wraps checked exceptions in a RuntimeException. This unwraps an
            // IOException so callers can catch it as declared. Any other runtime exception is
            // rethrown as it is.
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw e;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored background time is reset at every cold start, before any routing decision.
        AppPref.instance.resetStartBackgroundTime();

        // The splash is set up after super.onCreate and before setContentView.
        setupSplashScreen();
        setContentView(R.layout.activity_splash);

        this.permissionManager = new PermissionHelper(this,
                                                      CollectionsKt.listOf(Manifest.permission.ACCESS_FINE_LOCATION),
                                                      1000);
        Intent intent = getIntent();
        String action = intent.getAction();
        // Only the chat detail and chat list actions are kept for forwarding. Other launch intents
        // are dropped once routing starts.
        if (action != null) {
            if (Intrinsics.areEqual("com.dormetro.android.action.VIEW_CHAT_DETAIL", action) || Intrinsics.areEqual("com.dormetro.android.action.VIEW_CHAT_LIST", action)) {
                this.sendIntent = getIntent();
            }
        }

        // A non-zero "push_idx" marks that push as read alongside init. The result is only logged,
        // and a failure is printed without affecting routing.
        long pushIdx = getIntent().getLongExtra("push_idx", 0L);
        if (pushIdx != 0) {
            Disposable disposable = SisApp.Companion.getAppService().readPush(pushIdx)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(response -> {
                                            LogUtil.instance.logDebugWithTag("SplashActivity", "result : " + (response != null ? Boolean.valueOf(response.isSuccess()) : null));
                                        }, e -> {
                                            if (e != null) {
                                                e.printStackTrace();
                                            }
                                        });
            addDisposable(disposable);
        }

        // The Firebase token is stored only when the task succeeds with a non-empty value. An
        // earlier stored token is kept otherwise.
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    String deviceToken = (String) task.getResult();

                    if ((deviceToken == null ? "" : deviceToken).length() > 0) {
                        AppPref.instance.setDevicePushToken(deviceToken);
                    }
                }
            });


        // Play Services is checked before the permission request, so the navigation guard is set
        // before any init response can route.
        checkPlayServices();
        PermissionHelper permissionHelper = this.permissionManager;

        // Callback for a grant that arrives later through PermissionHelper. It stops location
        // updates and then starts init, the same steps as the immediate branch below.
        Function0<Unit> proceedInitial = new Function0<Unit>() {
            // 권한 획득 후 콜백을 수신하는 메소드 invoke
            @Override
            public Unit invoke() {
                proceedInit();
                return Unit.INSTANCE;
            }

            private void proceedInit() {
                SisApp.Companion.stopLocationUpdates();
                SplashActivity.this.onInitPermissionGranted();
            }
        };

        // 권한 체크
        if (permissionHelper.requestPermissions(proceedInitial)) {
            SisApp.Companion.stopLocationUpdates();
            this.requestAppInit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1000, the one given to the helper, is handled here. A denied result
        // finishes the screen without calling init.
        if (requestCode == 1000) {
            PermissionHelper permissionHelper = this.permissionManager;
            if (permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
                requestAppInit();
            } else {
                finish();
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
