/*
 * Shows a dormant-account notice and lets the user ask for the account to be returned to active
 * use. onCreate reads the uid from the dormant.account.uid extra. If it is missing or empty, it
 * shows an error alert and stops; otherwise it sets up the toolbar, notice and return button, then
 * calls loadDormantState. loadDormantState and requestReturn both call DormantService with the uid
 * and the stored device UUID on an IO thread and handle results on the main thread. A successful
 * return request shows an alert tagged "alert", and confirming it dismisses that dialog and starts
 * IntroActivity. Companion.createArguments builds the Bundle holding the uid under the key the
 * activity reads.
 */
package com.dormetro.android.ui.common;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.dormetro.android.R;
import com.dormetro.android.SisApp;
import com.dormetro.android.network.service.DormantService;
import com.dormetro.android.ui.intro.IntroActivity;
import com.dormetro.android.utils.AppPref;

import app.base.BaseActivity;
import app.dialog.AlertDialogFragment;
import app.ui.FragmentExtensionsKt;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 휴면계정 안내 화면.
 *
 * <p>안내 문구의 마지막 15글자에 강조 색상 적용.</p>
 * — 휴면 전환일 및 안내 문구 표시<br>
 * — "복귀하기" 버튼 → 복귀 요청 → 결과 메시지 → IntroActivity<br>
 * — UID 누락 시 오류 알림 후 종료
 */
public final class DormantAccountActivity extends BaseActivity {
    public static final DormantAccountActivityCompanion Companion = new DormantAccountActivityCompanion();
    /**
     * Shared by createArguments and readUidFromIntent; the writer and the reader must use the same
     * key.
     */
    private static final String KEY_UID = "dormant.account.uid";
    /**
     * Used both when showing the return-complete dialog and when onAlertConfirm looks it up to
     * dismiss it.
     */
    private static final String ALERT_TAG = "alert";
    /**
     * Set only by readUidFromIntent. If that throws, it stays null, and onCreate returns before
     * any network call uses it.
     */
    private String uid;
    public Map viewCache = new LinkedHashMap<>();

    /**
     * 요청 성공 알림 다이얼로그 확인 클릭 핸들러.
     * alert 태그의 열린 다이얼로그를 닫고 IntroActivity로 이동한다.
     */
    private static void onAlertConfirm(DormantAccountActivity context, View v) {
        final Fragment fragment = context.getSupportFragmentManager().findFragmentByTag(ALERT_TAG);
        AlertDialogFragment dialog = null;
        if (fragment instanceof AlertDialogFragment) {
            dialog = (AlertDialogFragment) fragment;
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        IntroActivity.Companion.start(context);
    }

    /**
     * 복귀하기 버튼 클릭 핸들러.
     * 복귀 요청 API 호출을 수행한다.
     *
     * @param v 클릭된 뷰
     */
    private static void onReturnClick(DormantAccountActivity context, View v) {
        context.requestReturn();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dormant_account);

        // Returning early on IllegalArgumentException keeps setupViews and loadDormantState from
        // running without a uid. The alert's confirm button finishes the activity.
        try {
            readUidFromIntent();
        } catch (IllegalArgumentException e) {
            final String message = e.getMessage();
            if (message != null) {
                showAlertWithListener(message, view -> onErrorDialogConfirm(this, view));
            }
            return;
        }

        // Views are set up before loadDormantState so showDormantInfo can find dormant_date and
        // tv_info when the response arrives.
        setupViews();
        setupInsets();
        loadDormantState();
    }

    /**
     * 툴바, 안내 문구 강조, 버튼을 설정한다.
     */
    private void setupViews() {
        final Toolbar toolbar = (Toolbar) findCachedView(R.id.toolbar);
        setupToolbar(toolbar, R.drawable.ic_back);
        highlightTail();
        setupButtons();
    }

    /**
     * Reads the dormant_info string resource, not the current view text, and colors its last 15
     * characters. A 50-character string gets color on indices 35 to 50, and the string must have
     * at least 15 characters.
     */
    private void highlightTail() {
        final SpannableString spannable = new SpannableString(getString(R.string.dormant_info));
        spannable.setSpan(new ForegroundColorSpan(FragmentExtensionsKt.colorOf(this, R.color.signature)),
                spannable.length() - 15, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) findCachedView(R.id.dormant_notice)).setText(spannable);
    }

    /**
     * 휴면 계정 상태 조회 API 호출.
     * 성공 시 휴면 전환일과 정책 설명 텍스트를 화면에 표시한다.
     */
    private void loadDormantState() {
        final DormantService dormantService = SisApp.Companion.getDormantService();
        // uid is non-null here because onCreate only reaches this call after readUidFromIntent
        // succeeded.
        Objects.requireNonNull(uid);
        final Disposable disposable = dormantService.state(uid, AppPref.instance.getDeviceUuid())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            hideLoading();
                            // A null response is ignored. On success the info is shown only when
                            // both dormant_date and info_message are present; otherwise the views
                            // keep their layout text.
                            if (response != null) {
                                if (response.isSuccess()) {
                                    final String dormantDate = response.getResultItem("dormant_date");
                                    final String infoMessage = response.getResultItem("info_message");
                                    if (dormantDate != null && infoMessage != null) {
                                        showDormantInfo(dormantDate, infoMessage);
                                    }
                                } else {
                                    // On failure the server message is shown, and confirming it
                                    // starts IntroActivity without finishing this screen. A null
                                    // message throws.
                                    final String message = response.getResultMessage();
                                    Objects.requireNonNull(message);
                                    showAlertWithListener(message, view -> onStateDialogConfirm(this, view));
                                }
                            }
                        },
                        throwable -> {
                            hideLoading();
                            // handleError from BaseActivity returns a boolean, and the stack trace
                            // is printed only when it returns false.
                            Objects.requireNonNull(throwable);
                            if (!handleError(throwable)) {
                                throwable.printStackTrace();
                            }
                        });
        addDisposable(disposable);
    }

    /** 상태조회 실패 시 확인 클릭 핸들러 - IntroActivity로 이동 */
    private static void onStateDialogConfirm(DormantAccountActivity context, View v) {
        IntroActivity.Companion.start(context);
    }

    /**
     * 휴면 계정 복귀 요청 API 호출.
     * 성공 시 처리 결과 메시지를 다이얼로그로 표시한다.
     */
    private void requestReturn() {
        final DormantService dormantService = SisApp.Companion.getDormantService();
        Objects.requireNonNull(uid);
        // Each click on the return button calls this again and starts a new request; no guard
        // prevents repeated submissions.
        final Disposable disposable = dormantService.requestReturn(uid, AppPref.instance.getDeviceUuid())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            hideLoading();
                            if (response != null) {
                                if (response.isSuccess()) {
                                    // A successful response with a null message shows nothing and
                                    // leaves the screen unchanged.
                                    final String resultMessage = response.getResultMessage();
                                    if (resultMessage != null) {
                                        showReturnCompleteAlert(resultMessage);
                                    }
                                } else {
                                    final String resultMessage = response.getResultMessage();
                                    Objects.requireNonNull(resultMessage);
                                    showAlert(resultMessage);
                                }
                            }
                        },
                        throwable -> {
                            hideLoading();
                            Objects.requireNonNull(throwable);
                            if (!handleError(throwable)) {
                                throwable.printStackTrace();
                            }
                        });
        addDisposable(disposable);
    }

    /** 복귀 요청 성공 시 메시지 표시 (alert 태그 바인딩으로 확인 시 Intro로 이동) */
    private void showReturnCompleteAlert(String message) {
        final AlertDialogFragment alert = new AlertDialogFragment(
                getString(R.string.title_alert),
                message,
                getString(R.string.confirm),
                view -> onAlertConfirm(this, view)
        );
        alert.show(getSupportFragmentManager(), ALERT_TAG);
    }

    /**
     * 휴면 전환일과 안내 텍스트를 화면에 반영한다.
     *
     * @param dormantDate 휴면 전환일
     * @param infoMessage 휴면 정책 안내 텍스트
     */
    private void showDormantInfo(String dormantDate, String infoMessage) {
        ((android.widget.TextView) findCachedView(R.id.dormant_date)).setText(getString(R.string.dormant_title) + " " + dormantDate);
        ((android.widget.TextView) findCachedView(R.id.tv_info)).setText(infoMessage);
    }

    /**
     * Intent extra에서 휴면 계정 UID를 읽어 멤버 변수에 저장한다.
     * null 또는 빈 문자열이면 IllegalArgumentException을 던진다.
     */
    private void readUidFromIntent() {
        final String uidValue = getIntent().getStringExtra(KEY_UID);
        if (uidValue != null) {
            if (uidValue.length() != 0) {
                uid = uidValue;
            } else {
                throw new IllegalArgumentException(getString(R.string.error_unknown));
            }
        } else {
            throw new IllegalArgumentException(getString(R.string.error_unknown));
        }
    }

    /**
     * 복귀하기 버튼에 클릭 핸들러를 연결한다.
     */
    private void setupButtons() {
        findCachedView(R.id.btn_return).setOnClickListener(view -> onReturnClick(this, view));
    }

    /**
     * 에러 다이얼로그 확인 클릭 핸들러.
     * 액티비티를 종료한다.
     *
     * @param v 클릭된 뷰
     */
    private static void onErrorDialogConfirm(DormantAccountActivity context, View v) {
        context.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The toolbar home arrow is routed to onBackPressed, which this class does not override,
        // so the inherited behavior applies.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * 조회한 뷰를 캐시하여 반환한다.
     */
    public View findCachedView(int id) {
        // Same lazy cache as in the other screens: a non-null result of findViewById is stored per
        // id, and a null result is looked up again on the next call.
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

    public static final class DormantAccountActivityCompanion {
        private DormantAccountActivityCompanion() {
        }

        /**
         * Returns a Bundle with uid under KEY_UID. Once it is added to the launching intent's
         * extras, readUidFromIntent reads it with getStringExtra.
         */
        public final Bundle createArguments(String uid) {
            final Bundle args = new Bundle();
            args.putString(DormantAccountActivity.KEY_UID, uid);
            return args;
        }
    }
}
