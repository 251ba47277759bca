/*
 * Shows a blocked-account notice that the back key cannot dismiss, with buttons for settings,
 * logout and leaving the service. onCreate inflates the layout, colors the tail of the notice,
 * wires four buttons through static handlers, then calls loadAccountInfo. loadAccountInfo fetches
 * the service state on an IO thread and renders the block period, reason and message on the main
 * thread. Logout goes through requestLogout, which on success clears the app session, Firebase
 * sign-in, cached friend lists and the friend and group databases. Only after the user confirms
 * the alert does goToIntro restart the app task at IntroActivity.
 */
package com.dormetro.android.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.dormetro.android.R;
import com.dormetro.android.SisApp;
import com.dormetro.android.chat.data.FriendDB;
import com.dormetro.android.chat.data.GroupDB;
import com.dormetro.android.ui.intro.IntroActivity;
import com.dormetro.android.ui.setting.LeaveActivity;
import com.dormetro.android.ui.setting.SettingActivity;
import com.dormetro.android.utils.AppPref;
import com.dormetro.android.utils.LogUtil;

import app.base.BaseActivity;
import app.ui.FragmentExtensionsKt;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kotlin.text.StringsKt;

/**
 * 계정 이용차단 안내 화면.
 *
 * — 차단 기간 / 사유 / 안내 메시지 표시<br>
 * — 설정 화면 이동, 로그아웃, 서비스 탈퇴 버튼<br>
 * — 백 버튼 비활성화
 */
public final class BlockAccountActivity extends BaseActivity {
    /**
     * Holder with a private constructor and no members, so it carries no state of its own.
     */
    public static final BlockAccountActivityCompanion Companion = new BlockAccountActivityCompanion();

    private static final String TAG = "BlockAccountActivity";

    /**
     * Raw map from boxed view id to view, filled lazily by findCachedView and kept for the life of
     * the activity.
     */
    public Map viewCache = new LinkedHashMap<>();

    /**
     * Because super is not called, the back key never finishes this screen. In this file only
     * finishOnConfirm and goToIntro call finish.
     */
    @Override
    public void onBackPressed() {
        // 차단 화면에서는 백 버튼 불가
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_block_account);

        // Must run after setContentView, because it reads the text already set on tv_info by the
        // layout.
        highlightTail();
        // Both the account info and profile items open SettingActivity, passing type 0 and type 5
        // respectively.
        findCachedView(R.id.account_info).setOnClickListener(view -> onFirstItemClick(this, view));
        findCachedView(R.id.profile).setOnClickListener(view -> onSixthItemClick(this, view));
        findCachedView(R.id.logout).setOnClickListener(view -> onLogoutClick(this, view));
        findCachedView(R.id.service_leave).setOnClickListener(view -> onLeaveClick(this, view));

        // loadAccountInfo shows the loading indicator before the request, and each result or error
        // path hides it again.
        loadAccountInfo();
        setupInsets();
    }

    /**
     * 안내 문구의 마지막 15글자에 강조 색상을 적용한다.
     */
    private void highlightTail() {
        // The span runs from length - 15 to length, so the text must have at least 15 characters;
        // a 40-character notice gets color on indices 25 to 40.
        final TextView textView = (TextView) findCachedView(R.id.tv_info);
        // The text is copied into a SpannableString so a color span can be attached and the result
        // set back on the same view.
        final SpannableString spannable = new SpannableString(textView.getText().toString());
        spannable.setSpan(new ForegroundColorSpan(FragmentExtensionsKt.colorOf(this, R.color.signature)),
                spannable.length() - 15, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable);
    }

    /**
     * 차단 정보 조회 API 호출.
     * 성공 시 차단 기간/사유/메시지를 표시하고,
     * E0001 응답 시 사용자에게 알린 후 화면을 종료한다.
     */
    private void loadAccountInfo() {
        showLoading();

        // The request is subscribed on Schedulers.io and observed on the Android main thread, so
        // the view updates in the callbacks run on the UI thread.
        final Disposable disposable = SisApp.Companion.getUserInfoService()
                .getServiceState()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            hideLoading();

                            // A null response, or a null isSuccess value, makes requireNonNull
                            // throw a NullPointerException inside this callback.
                            if (Objects.requireNonNull(response != null ? response.isSuccess() : null)) {
                                // The four items fill the placeholders of block_account_info in
                                // the order begin_tme, end_tme, reason, message. Any missing item
                                // throws before the text is set.
                                final Object[] textParameters = {
                                        Objects.requireNonNull(response.getResultItem("begin_tme")),
                                        Objects.requireNonNull(response.getResultItem("end_tme")),
                                        Objects.requireNonNull(response.getResultItem("reason")),
                                        Objects.requireNonNull(response.getResultItem("message"))
                                };

                                final TextView tvInfo = (TextView) findCachedView(R.id.block_info);
                                final String textFormat = getString(R.string.block_account_info);
                                // String.format uses the default locale, so number or date
                                // formatting in the placeholders follows the device settings.
                                final String formatted = String.format(textFormat, textParameters);
                                tvInfo.setText(formatted);

                            } else if (Objects.equals("E0001", response != null ? response.getResultCode() : null)) {
                                AppPref.instance.setServiceBlock(false);
                                final String message = response.getResultMessage();
                                Objects.requireNonNull(message);
                                showAlertWithListener(message, view -> finishOnConfirm(this, view));

                            } else {
                                final String message = response.getResultMessage();
                                Objects.requireNonNull(message);
                                showToast(message);
                            }
                        },
                        this::handleAccountInfoError);

        addDisposable(disposable);
    }

    /**
     * E0001 알림 다이얼로그 확인 클릭 시 화면 종료.
     *
     * @param view 클릭된 뷰
     */
    private static void finishOnConfirm(BlockAccountActivity context, View view) {
        context.finish();
    }

    /**
     * 정보 확인 실패 핸들러.
     * 로깅 후 로딩 표시를 숨긴다.
     *
     * @param throwable 에러 정보
     */
    private void handleAccountInfoError(Throwable throwable) {
        LogUtil.instance.logDebugWithTag(TAG, "정보 확인 불가");
        if (throwable != null) {
            throwable.printStackTrace();
        }
        hideLoading();
    }

    /**
     * 로그아웃 API 호출.
     * 성공 시 세션 데이터를 초기화하고 알림 후 IntroActivity로 이동한다.
     * 실패 시 비어 있지 않은 에러 메시지를 Alert로 표시한다.
     */
    private void requestLogout() {
        // Shows loading, calls the logout API, and on success tears down local session data before
        // routing to IntroActivity.
        showLoading();

        final Disposable disposable = SisApp.Companion.getUserInfoService()
                .logout()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            hideLoading();

                            if (Objects.requireNonNull(response != null ? response.isSuccess() : null)) {
                                // Order on success: app-level logout, Firebase signOut, clearing
                                // both friend lists, dropping both databases, then the alert.
                                // Confirming the alert is the only path from here to
                                // IntroActivity.
                                final SisApp.Companion companion = SisApp.Companion;
                                companion.logout();

                                // The null check guards signOut, because getFirebaseAuth may
                                // return null.
                                if (companion.getFirebaseAuth() != null) {
                                    final FirebaseAuth firebaseAuth = companion.getFirebaseAuth();
                                    Objects.requireNonNull(firebaseAuth);
                                    firebaseAuth.signOut();
                                }

                                companion.setListFriend(null);
                                companion.setListFriendId(null);

                                // Both databases are obtained with this activity as context and
                                // dropped before the user is moved on.
                                FriendDB.getInstance(this).dropDB();
                                GroupDB.getInstance(this).dropDB();

                                showAlertWithListener("로그아웃 되었습니다.", view -> goToIntro(this, view));
                            } else {
                                // A null message leaves notBlank null, so requireNonNull throws. A
                                // blank message such as "   " makes isBlank true and notBlank
                                // false, so no alert is shown.
                                final String resultMessage = response.getResultMessage();
                                Boolean notBlank = null;
                                if (resultMessage != null) {
                                    notBlank = !StringsKt.isBlank(resultMessage);
                                }
                                Objects.requireNonNull(notBlank);
                                if (notBlank) {
                                    final String message = response.getResultMessage();
                                    Objects.requireNonNull(message);
                                    showAlert(message);
                                }
                            }
                        },
                        throwable -> {
                            hideLoading();
                            if (throwable != null) {
                                throwable.printStackTrace();
                            }
                        });

        addDisposable(disposable);
    }

    /**
     * 로그아웃 성공 알림 다이얼로그 확인 클릭 핸들러.
     * NEW_TASK | CLEAR_TASK 플래그로 기존 태스크를 비우고 IntroActivity로 이동한다.
     *
     * @param v 클릭된 뷰
     */
    private static void goToIntro(BlockAccountActivity context, View v) {
        final Intent intent = new Intent(context, IntroActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        context.finish();
    }

    /**
     * 설정 화면(타입 0)으로 이동.
     */
    private static void onFirstItemClick(BlockAccountActivity context, View v) {
        context.openSettings(0);
    }

    /**
     * 설정 화면(타입 5)으로 이동.
     */
    private static void onSixthItemClick(BlockAccountActivity context, View v) {
        context.openSettings(5);
    }

    /**
     * 로그아웃 버튼 클릭 핸들러.
     * 로그아웃 API 호출을 수행한다.
     *
     * @param v 클릭된 뷰
     */
    private static void onLogoutClick(BlockAccountActivity context, View v) {
        context.requestLogout();
    }

    /**
     * 서비스 탈퇴 버튼 클릭 핸들러.
     * LeaveActivity로 이동한다.
     */
    private static void onLeaveClick(BlockAccountActivity context, View v) {
        context.startActivity(new Intent(context, LeaveActivity.class));
    }

    /**
     * 전달받은 타입으로 설정 화면을 연다.
     */
    private void openSettings(int initialTabIndex) {
        final Bundle extras = new Bundle();
        extras.putInt("extra_type", initialTabIndex);
        final Intent intent = new Intent(this, SettingActivity.class);
        intent.putExtras(extras);
        startActivity(intent);
    }

    /**
     * 조회한 뷰를 캐시하여 반환한다.
     */
    public View findCachedView(int id) {
        Map viewCache = this.viewCache;
        View view = (View) viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            if (view != null) {
                viewCache.put(id, view);
            }
        }
        return view;
    }

    public static final class BlockAccountActivityCompanion {
        private BlockAccountActivityCompanion() {
        }
    }

}
