/*
 * Gates the app behind a four-digit passcode: keypad taps append digits through inputNum, and the
 * fourth digit triggers requestCodeLogin, which sends the code on an IO thread and handles the
 * reply on the main thread in onCodeLoginResult or onCodeLoginError. A successful reply stores the
 * new tokens, then either returns RESULT_OK to the caller when launched through Launcher, or opens
 * MainActivity with any action and extras from the launching intent. Five failures, or a block
 * stored by a previous session, switch the screen to a blocked state that hides the keypad and
 * shows the remaining wait. pinInput and the PinView text are kept in step by every method that
 * edits the code, and view lookups go through findViewCached.
 */
package com.dormetro.android.ui.lock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.gridlayout.widget.GridLayout;

import app.exception.AuthException;
import app.base.BaseActivity;

import com.auth0.android.jwt.JWT;
import com.dormetro.android.R;
import com.dormetro.android.SisApp;
import com.dormetro.android.chat.data.FriendDB;
import com.dormetro.android.chat.data.GroupDB;
import com.dormetro.android.enumtype.FirebaseAnalyticsParam;
import com.dormetro.android.network.data.response.CodeLoginResponse;
import com.dormetro.android.ui.common.BlockAccountActivity;
import com.dormetro.android.ui.find.ResetLockPasscodeActivity;
import com.dormetro.android.ui.intro.IntroActivity;
import com.dormetro.android.ui.main.MainActivity;
import com.dormetro.android.ui.reset.ResetPwdActivity;
import com.dormetro.android.utils.AnalyticsUtils;
import com.dormetro.android.utils.AppPref;
import com.dormetro.android.utils.LogUtil;
import com.dormetro.android.view.PinView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kotlin.text.StringsKt;

import static app.ui.FragmentExtensionsKt.colorOf;

public final class LockActivity extends BaseActivity {

    /**
     * Shared instance with a private constructor; createWorkingItemIntent is an instance method,
     * so it is reached through this field or newIntent.
     */
    public static final Launcher Launcher = new Launcher();

    /**
     * Launcher.createWorkingItemIntent sets this to true; onCreate reads it with a default of
     * false.
     */
    private static final String EXTRA_HAS_WORKING_ITEM = "has_working_item";

    /**
     * When true, a successful unlock ends with setResult(RESULT_OK) and finish instead of opening
     * MainActivity.
     */
    private boolean hasWorkingItem = false; // 작업이 필요한 아이템이 있는 경우 로그인 후 해당 작업이 동작되어야 하므로
    /**
     * Set from the stored lock block at creation or after five failed attempts; while true, the
     * back button closes the whole task and exits the process.
     */
    private boolean blocked = false;
    /**
     * The launching intent is kept only when it has an action, so that its action and extras can
     * be passed on to MainActivity after unlock.
     */
    private Intent pendingIntent;
    /**
     * Id-to-view cache filled lazily by findViewCached; an id that is not found is not cached and
     * is looked up again on the next call.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    private final String tag = "LockActivity";
    /**
     * Digits typed so far; copied into the PinView after each change and reset by clearPin.
     */
    private String pinInput = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lock_landing);

        if (getIntent().getAction() != null) pendingIntent = getIntent();

        if (getIntent().getExtras() != null) {
            Bundle extras = Objects.requireNonNull(getIntent().getExtras());
            hasWorkingItem = extras.getBoolean(EXTRA_HAS_WORKING_ITEM, false);
        }

        // The layout must already be set here because clearPin writes to the PinView.
        clearPin();

        ((TextView) findViewCached(R.id.tvPasscordFind)).setOnClickListener(view -> {
            AnalyticsUtils.instance.logEventWithEnterBy("find", FirebaseAnalyticsParam.PASSCODE.getText());

            // Request code 1000 is matched in onActivityResult, which clears the code and the
            // status text after a successful passcode reset.
            startActivityForResult(new Intent(this, ResetLockPasscodeActivity.class), 1000);
        });

        ((ImageButton) findViewCached(R.id.ibDelPasscode)).setOnClickListener(view -> {
            // A delete on an empty code is ignored, so substring never gets a negative end index.
            if (pinInput.length() > 0) {
                pinInput = pinInput.substring(0, pinInput.length() - 1);
                ((PinView) findViewCached(R.id.etPin)).setText(pinInput);
            }
        });

        // A block saved earlier survives restarts; the keypad is hidden again at once, and
        // showBlockedState lifts the block if the wait has already run out.
        blocked = AppPref.instance.isLockBlock();
        if (blocked) showBlockedState();

        // A temporary login opens ResetPwdActivity on top; this activity is not finished, so it
        // stays underneath.
        if (AppPref.instance.isTempLogin()) {
            Intent intent = new Intent(this, ResetPwdActivity.class);
            startActivity(intent);
        }

        setupInsets();
    }

    /**
     * 패스코드 찾기 결과 처리
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            clearPin();
            ((TextView) findViewCached(R.id.tvPinState)).setText("");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 키패드 클릭 시
     */
    public final void inputNum(View v) {
        // The digit is the pressed button's label text, so each keypad button must show only its
        // digit.
        String num = ((Button) v).getText().toString();
        pinInput = pinInput + num;
        ((PinView) findViewCached(R.id.etPin)).setText(pinInput);

        // Submission happens on the tap that makes the code exactly four digits long.
        if (pinInput.length() == 4) {
            requestCodeLogin();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the screen, so a token that is valid again closes the lock
        // without asking for the passcode.
        checkSessionValid();
    }

    /**
     * 세션 유효여부 체크
     */
    private void checkSessionValid() {
        String accessToken = AppPref.instance.getAccessToken();
        if (!accessToken.isEmpty()) {
            JWT jwt = new JWT(accessToken);
            // The JWT library treats the 2 as leeway in seconds; a token still valid within that
            // margin makes the lock unnecessary, so the screen just finishes.
            if (!jwt.isExpired(2L)) {
                finish();
            }
        }
    }

    /**
     * Lock API
     */
    private void requestCodeLogin() {
        // The code is read back from the PinView, not pinInput; a blank or non-four-character
        // value returns before the loading indicator is shown.
        String inputTxt = String.valueOf(((PinView) findViewCached(R.id.etPin)).getText());
        if (StringsKt.isBlank(inputTxt) || inputTxt.length() != 4)
            return;

        showLoading();
        // The network call runs on the IO scheduler and both callbacks run on the main thread, so
        // they can update views directly.
        addDisposable(
            SisApp.Companion.getUserInfoService()
                .codeLogin(inputTxt)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCodeLoginResult, this::onCodeLoginError)
        );
    }

    /**
     * Branches on the reply: success; E9001 for a blocked account; E1006, where the session and
     * local chat data are wiped before the intro screen; or any other failure, which counts toward
     * the lock block.
     */
    private void onCodeLoginResult(CodeLoginResponse response) {
        hideLoading();
        if (response.isSuccess()) {
            ((TextView) findViewCached(R.id.tvPinState)).setText("");
            String accessToken = Objects.requireNonNull(response.getToken());
            String refreshToken = Objects.requireNonNull(response.getRefreshToken());
            // Saving tokens also clears any stored lock block, so a correct code resets the
            // failure state.
            saveTokens(accessToken, refreshToken);

            LogUtil.instance.logDebugWithTag(tag, "hasWorkingItem : " + hasWorkingItem);
            if (hasWorkingItem) {
                // 재 로그인 후 호출한 화면으로 복귀
                setResult(RESULT_OK);
                finish();
            } else {
                // 잠금을 해제하고 메인 화면으로 이동
                if (pendingIntent != null) {
                    // A new intent is built and only the action and extras are copied; the data
                    // URI and flags of the original intent are not carried over.
                    Intent newIntent = new Intent(this, MainActivity.class);

                    if (pendingIntent.getAction() != null) newIntent.setAction(pendingIntent.getAction());

                    if (pendingIntent.getExtras() != null) {
                        newIntent.putExtras(Objects.requireNonNull(pendingIntent.getExtras()));
                    }

                    startActivity(newIntent);
                } else {
                    startActivity(new Intent(this, MainActivity.class));
                }
                finish();
            }
        } else if ("E9001".equals(response.getResultCode())) {
            //unlocked fail
            // 차단계정 : 차단화면으로 이동
            AppPref.instance.setServiceBlock(true);

            // Tokens are still saved for a blocked account before BlockAccountActivity replaces
            // this screen.
            String accessToken = Objects.requireNonNull(response.getToken());
            String refreshToken = Objects.requireNonNull(response.getRefreshToken());
            saveTokens(accessToken, refreshToken);

            startActivity(new Intent(this, BlockAccountActivity.class));

            finish();
        } else if ("E1006".equals(response.getResultCode())) {
            SisApp.Companion app = SisApp.Companion;
            // Logs out, signs out of Firebase when it is present, drops the cached friend lists
            // and deletes both local chat databases before the alert is shown.
            app.logout();

            if (null != app.getFirebaseAuth()) {
                app.getFirebaseAuth().signOut();
            }
            app.setListFriend(null);
            app.setListFriendId(null);
            FriendDB.getInstance(this).dropDB();
            GroupDB.getInstance(this).dropDB();

            String message = Objects.requireNonNull(response.getResultMessage());
            // The intro screen starts only when the alert's listener fires; CLEAR_TASK then
            // removes this activity along with the rest of the task.
            showAlertWithListener(message, view -> {
                Intent i = new Intent(this, IntroActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            });
        } else {
            clearPin();
            // For example, a fail count of 5 stores the block with the server's tryOnTime and
            // swaps the keypad for the block message; a count of 4 or less only shows the server's
            // message.
            if (response.getFailCount() >= 5) {
                AppPref.instance.setLockBlock(true, Objects.requireNonNull(response.getTryOnTime()));
                blocked = true;
                showBlockedState();
            } else {
                ((TextView) findViewCached(R.id.tvPinState)).setText(response.getResultMessage());
            }
        }
    }

    /**
     * 에러처리 :
     * (1) 에러 발생 케이스 처리
     * (2) 다시 한번 시도 안내
     * (3) 패스코드 다시 입력 처리
     */
    private void onCodeLoginError(Throwable e) {
        ((TextView) findViewCached(R.id.tvPinState)).setText("다시한번 입력해주세요.");

        clearPin();
        if (e != null) {
            e.printStackTrace();
        }
        hideLoading();
        // AuthException is only logged; any other error goes to handleError, and a stack trace is
        // printed again when that returns false.
        if (e instanceof AuthException) {
            LogUtil.instance.logDebugWithTag(
                tag,
                "AuthException. 이미 패스코드 입력화면의 경우."
            );
        } else {
            Objects.requireNonNull(e);
            if (!handleError(e)) e.printStackTrace();
        }
    }

    private void clearPin() {
        pinInput = "";
        ((PinView) findViewCached(R.id.etPin)).setText("");
    }

    /**
     * Updates both the stored preferences and the in-memory token on SisApp, and marks the token
     * as not expired.
     */
    private void saveTokens(String accessToken, String refreshToken) {
        AppPref.instance.setAccessToken(accessToken, refreshToken);
        AppPref.instance.clearLockBlock();

        SisApp.Companion.setSavedToken(accessToken);
        SisApp.Companion.setTokenExpired(false);
    }

    private void showBlockedState() {
        ((TextView) findViewCached(R.id.tvPinState)).setVisibility(View.INVISIBLE);
        ((TextView) findViewCached(R.id.tvPasscordFind)).setVisibility(View.INVISIBLE);
        ((PinView) findViewCached(R.id.etPin)).setVisibility(View.INVISIBLE);
        ((GridLayout) findViewCached(R.id.glPassCode)).setVisibility(View.INVISIBLE);
        ((TextView) findViewCached(R.id.tvBlockMsg)).setVisibility(View.VISIBLE);
        ((TextView) findViewCached(R.id.tvBlockTime)).setVisibility(View.VISIBLE);

        // Zero means no end time is stored, so a generic warning is shown with no countdown.
        long blockTime = AppPref.instance.getLockBlockTime();
        if (blockTime == 0L) {
            ((TextView) findViewCached(R.id.tvBlockMsg)).setText(getString(R.string.lock_block_warning));
        } else {
            // If the block has already ended, formatBlockTime throws and the catch clears the
            // stored block and shows the keypad again.
            try {
                String blockTimeText = formatBlockTime(blockTime);
                String msg = getString(R.string.lock_block_time);
                SpannableStringBuilder spannable = new SpannableStringBuilder(msg + " " + blockTimeText);
                // The coloured range starts at the space after the label and runs to the end of
                // the text, covering blockTimeText.length() + 1 characters.
                spannable.setSpan(
                    new ForegroundColorSpan(colorOf(this, R.color.colorPoint1)),
                    msg.length(),
                    msg.length() + blockTimeText.length() + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                ((TextView) findViewCached(R.id.tvBlockMsg)).setText(
                    spannable,
                    TextView.BufferType.SPANNABLE
                );
            } catch (Exception e) {
                AppPref.instance.clearLockBlock();
                showPinInput();
            }
        }
    }

    private String formatBlockTime(long blockTime) throws Exception {
        // Whole seconds remaining, truncated; for example, an end time 150,500 ms away gives 150.
        long durationSecond = (blockTime - System.currentTimeMillis()) / 1000;
        // Less than two seconds left counts as the end of the block, reported by an exception that
        // the caller catches.
        if (durationSecond < 2L) {
            throw new Exception("End of block time.");
        }
        // Below a minute the seconds are shown; otherwise whole minutes rounded down, so 150 s is
        // shown as "2분".
        if (durationSecond < 60L) {
            return durationSecond + "초";
        } else {
            return durationSecond / 60 + "분";
        }
    }

    /**
     * Undoes the visibility changes made by showBlockedState and empties the status text.
     */
    private void showPinInput() {
        ((TextView) findViewCached(R.id.tvPinState)).setText("");

        ((TextView) findViewCached(R.id.tvPinState)).setVisibility(View.VISIBLE);
        ((TextView) findViewCached(R.id.tvPasscordFind)).setVisibility(View.VISIBLE);
        ((PinView) findViewCached(R.id.etPin)).setVisibility(View.VISIBLE);
        ((GridLayout) findViewCached(R.id.glPassCode)).setVisibility(View.VISIBLE);

        ((TextView) findViewCached(R.id.tvBlockMsg)).setVisibility(View.INVISIBLE);
        ((TextView) findViewCached(R.id.tvBlockTime)).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back does something only while blocked, finishing the task and ending the process; super
        // is never called, so back otherwise has no effect.
        if (blocked) {
            ActivityCompat.finishAffinity(this);
            System.exit(0);
        }
    }

    /**
     * Returns null when the id is not in the current layout; callers cast the result without
     * checking.
     */
    public View findViewCached(int id) {
        Map<Integer, View> cache = this.viewCache;
        View view = cache.get(id);
        if (view == null) {
            view = findViewById(id);
            if (view != null) {
                cache.put(id, view);
            } else {
                view = null;
            }
        }
        return view;
    }

    /**
     * Always returns the working-item intent, so the caller gets RESULT_OK after unlock instead of
     * a jump to MainActivity.
     */
    public static Intent newIntent(Context context) {
        return Launcher.createWorkingItemIntent(context);
    }

    public static final class Launcher {
        private Launcher() {}

        public final Intent createWorkingItemIntent(Context context) {
            Intent intent = new Intent(context, LockActivity.class);
            intent.putExtra(EXTRA_HAS_WORKING_ITEM, true);
            // SINGLE_TOP reuses a lock screen that is already on top instead of creating a second
            // one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            return intent;
        }
    }
}
