/*
 * Runs the account-deletion screen. The OK button is enabled only when the typed text equals a
 * phrase loaded from resources. On start the screen asks the subscriptions service for the user's
 * status; an active subscription covers the form with overlay views and disables the button.
 * Pressing OK hides the keyboard and shows a confirmation dialog. Confirming opens a reason
 * picker, and each reason sends a leave request. On success the user is signed out, cached friend
 * data and both local databases are cleared, and the app restarts at `IntroActivity` in a fresh
 * task. Both network calls run on the io scheduler and deliver results on the main thread.
 */
package com.dormetro.android.ui.setting;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.base.BaseActivity;

import com.dormetro.android.R;
import com.dormetro.android.SisApp;
import com.dormetro.android.chat.data.FriendDB;
import com.dormetro.android.chat.data.GroupDB;
import com.dormetro.android.enumtype.LeaveType;
import com.dormetro.android.network.data.response.BaseResponse;
import com.dormetro.android.ui.intro.IntroActivity;
import com.dormetro.android.utils.AnalyticsUtils;

import app.dialog.LeaveReasonDialogBuilder;
import app.dialog.TwoButtonDialogFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import app.ui.FragmentExtensionsKt;
import app.ui.KeyboardUtils;

public final class LeaveActivity extends BaseActivity {
    /**
     * Built on the first call to `showReasonDialog` and reused on later calls, so the reason list
     * is configured only once.
     */
    private android.app.AlertDialog reasonDialog;

    /**
     * Set in `onCreate` before `setupViews`. Both the text watcher and `updateLeaveUi` compare the
     * field against this value, so it must be filled before either runs.
     */
    private String followText;
    /**
     * Stays false until a successful status response reports `"Y"`.
     */
    private boolean subscribed;
    /**
     * Maps a view id to its view for `findCachedView`; null lookups are never stored.
     */
    public Map<Integer, View> viewCache;


    public LeaveActivity() {
        viewCache = new LinkedHashMap<>();
    }

    /**
     * Wires the toolbar, the OK button and the text watcher, then colors parts of two labels.
     */
    private final void setupViews() {
        final Toolbar toolbar = (Toolbar)findCachedView(R.id.toolbar);
        setupToolbar(toolbar, R.drawable.ic_close);

        ((Button)findCachedView(R.id.btnOk)).setOnClickListener(v -> onFollowTextConfirm(this, v));
        ((EditText)findCachedView(R.id.etFollowText)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The button is enabled only once the typed text matches the required phrase
                ((Button)findCachedView(R.id.btnOk)).setEnabled(s.toString().equals(followText));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {}
        });

        colorHighlightTexts();
    }

    /**
     * A static helper that takes the activity explicitly and is reached from the OK button's
     * lambda. The keyboard is hidden before the confirmation dialog appears.
     */
    private static final void onFollowTextConfirm(LeaveActivity $this, View it) {
        KeyboardUtils.hideKeyboard((EditText) $this.findCachedView(R.id.etFollowText));
        $this.showLeaveConfirm();
    }

    /**
     * Copies each label's current text into a `SpannableString`, colors a fixed character range,
     * and sets the copy back on the label.
     */
    private final void colorHighlightTexts() {
        final SpannableString beforeText1 = new SpannableString(((TextView)this.findCachedView(R.id.txtIndicator1)).getText().toString());
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(FragmentExtensionsKt.colorOf(this, R.color.color_pent_red));
        // Colors characters 9 to 22; the end index is exclusive. The label text must be at least
        // 23 characters long, otherwise `setSpan` throws `IndexOutOfBoundsException`.
        beforeText1.setSpan(colorSpan, 9, 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView)this.findCachedView(R.id.txtIndicator1)).setText(beforeText1);

        SpannableString beforeText2 = new SpannableString(((TextView)this.findCachedView(R.id.txtFollowText)).getText().toString());
        colorSpan = new ForegroundColorSpan(FragmentExtensionsKt.colorOf(this, R.color.color_pent_indigo));
        // The same rule applies here: characters 17 to 26 are colored, and the text must be at
        // least 27 characters long.
        beforeText2.setSpan(colorSpan, 17, 27, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView)this.findCachedView(R.id.txtFollowText)).setText(beforeText2);
    }

    /**
     * Sends the chosen type together with its display text. The loading indicator stays visible
     * until one of the two callbacks hides it.
     */
    private final void requestLeave(LeaveType leaveType) {
        showLoading();
        final LeaveActivity that = this;
        final Disposable leaveDisposable = SisApp.Companion.getUserInfoService().leave(leaveType, leaveType.getText())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> onLeaveResponse(that, response),
                        throwable -> onLeaveError(that, throwable)
                );

        addDisposable(leaveDisposable);
    }

    /**
     * On success the steps run in order: log the event, log out, sign out of Firebase if an auth
     * instance exists, and clear the in-memory friend list and ids. Then both local databases are
     * dropped and the app restarts at the intro screen.
     */
    private static final void onLeaveResponse(LeaveActivity $this, BaseResponse response) {
        $this.hideLoading();

        if(response != null && response.isSuccess()) {
            AnalyticsUtils.instance.logEvent("del_account_complete");

            SisApp.Companion.logout();

            if(SisApp.Companion.getFirebaseAuth() != null) {
                SisApp.Companion.getFirebaseAuth().signOut();
            }

            SisApp.Companion.setListFriend(null);
            SisApp.Companion.setListFriendId(null);
            FriendDB.getInstance($this).dropDB();
            GroupDB.getInstance($this).dropDB();
            final Intent intent = new Intent($this, IntroActivity.class);
            // `NEW_TASK` combined with `CLEAR_TASK` removes every activity in the task, so Back
            // cannot reach screens of the deleted account.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            $this.startActivity(intent);
            $this.finish();
        } else {
            // On failure the server's message is shown in an alert. `checkNotNull` throws if that
            // message is null.
            final String errorMsg = response.getResultMessage();
            Intrinsics.checkNotNull(errorMsg);
            $this.showAlert(errorMsg);
        }
    }

    /**
     * Hides loading first so the spinner does not stay on screen. `checkNotNull` throws if the
     * throwable is null.
     */
    private static final void onLeaveError(LeaveActivity $this, Throwable throwable) {
        $this.hideLoading();
        Intrinsics.checkNotNull(throwable);
        // The stack trace is printed only when handleError did not handle the error.
        if(!$this.handleError(throwable)) {
            throwable.printStackTrace();
        }
    }

    /**
     * Labels the five items with the texts of five `LeaveType` values and maps each item to the
     * matching type. Tapping an item sends the leave request at once with that type.
     */
    private final void showReasonDialog() {
        if(reasonDialog == null) {
            final LeaveReasonDialogBuilder reasonBuilder = new LeaveReasonDialogBuilder(this);
            reasonBuilder.setCancelable2(true);
            reasonBuilder.getTitleView().setText("탈퇴 사유를 알려주세요");
            reasonBuilder.getItem1View().setText(LeaveType.NO_USED.getText());
            reasonBuilder.getItem2View().setText(LeaveType.COUPLE.getText());
            reasonBuilder.getItem3View().setText(LeaveType.PAYMENT.getText());
            reasonBuilder.getItem4View().setText(LeaveType.ALARM.getText());
            reasonBuilder.getItem5View().setText(LeaveType.ETC.getText());

            reasonBuilder.setItem1Action(new Function0<Unit>(){
                @Override
                public Unit invoke() {
                    applyLeaveType(LeaveActivity.this, LeaveType.NO_USED);
                    return Unit.INSTANCE;
                }
            });

            reasonBuilder.setItem2Action(new Function0<Unit>(){
                @Override
                public Unit invoke() {
                    applyLeaveType(LeaveActivity.this, LeaveType.COUPLE);
                    return Unit.INSTANCE;
                }
            });

            reasonBuilder.setItem3Action(new Function0<Unit>(){
                @Override
                public Unit invoke() {
                    applyLeaveType(LeaveActivity.this, LeaveType.PAYMENT);
                    return Unit.INSTANCE;
                }
            });

            reasonBuilder.setItem4Action(new Function0<Unit>(){
                @Override
                public Unit invoke() {
                    applyLeaveType(LeaveActivity.this, LeaveType.ALARM);
                    return Unit.INSTANCE;
                }
            });

            reasonBuilder.setItem5Action(new Function0<Unit>(){
                @Override
                public Unit invoke() {
                    applyLeaveType(LeaveActivity.this, LeaveType.ETC);
                    return Unit.INSTANCE;
                }
            });

            reasonDialog = reasonBuilder.createDialog();
        }

        // Guards against `createDialog` having returned null, in which case nothing is shown.
        if(reasonDialog != null) {
            reasonDialog.show();
        }
    }

    /**
     * Forwards the reason picked in the dialog to `requestLeave`.
     */
    private static final void applyLeaveType(LeaveActivity $this, LeaveType leaveType) {
        $this.requestLeave(leaveType);
    }

    /**
     * The alert's listener finishes the activity, so the screen closes whenever the status cannot
     * be loaded.
     */
    private final void showLoadError() {
        String msgLoadError = getString(R.string.msg_load_error);

        showAlertWithListener(msgLoadError, view -> finish());
    }

    /**
     * Queries the subscription status once from `onCreate`. The result sets `subscribed` and
     * refreshes the button and overlay views.
     */
    private final void loadSubscriptionStatus() {
        showLoading();
        final LeaveActivity that = this;
        final Disposable checkDisposable = SisApp.Companion.getSubscriptionsService().getStatus()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> onStatusResponse(that, response),
                        throwable -> onStatusError(that, throwable)
                );

        addDisposable(checkDisposable);
    }

    /**
     * Unlike a leave error, an error here that `handleError` does not handle also shows the
     * load-error alert, which closes the screen.
     */
    private static final void onStatusError(LeaveActivity $this, Throwable throwable) {
        $this.hideLoading();
        Intrinsics.checkNotNull(throwable);
        if(!$this.handleError(throwable)) {
            throwable.printStackTrace();
            $this.showLoadError();
        }
    }

    /**
     * `unit` records whether some outcome has already been handled. A null response leaves it null
     * and shows the load error. A failure with a message shows that message and finishes on
     * dismiss. A failure without a message shows the load error at the inner check. Setting `unit`
     * afterwards keeps the last check from showing the error a second time.
     */
    private static final void onStatusResponse(LeaveActivity $this, BaseResponse response) {
        Unit unit = null;

        $this.hideLoading();
        if(response != null) {
            if(response.isSuccess()) {
                // Only the exact value `"Y"` marks the user as subscribed. `areEqual` is
                // null-safe, so a missing item also gives false.
                $this.subscribed = Intrinsics.areEqual(response.getResultItem("status"), "Y");
                $this.updateLeaveUi();
            } else {
                final String errorMsg = response.getResultMessage();
                if(errorMsg != null) {
                    $this.showAlertWithListener(errorMsg, view -> $this.finish());

                    unit = Unit.INSTANCE;
                }
                // No server message to show: fall back to the generic load error
                if(unit == null) {
                    $this.showLoadError();
                }
            }

            unit = Unit.INSTANCE;
        }

        if(unit == null) {
            $this.showLoadError();
        }
    }

    /**
     * The dialog is registered under a tag so the two button handlers can find it again in the
     * fragment manager.
     */
    private final void showLeaveConfirm() {
        TwoButtonDialogFragment dialog = new TwoButtonDialogFragment(
                "30일 동안 재가입이 불가합니다.",
                "정말 탈퇴하시겠어요?",
                v -> dismissConfirm(this, v),
                v -> confirmLeave(this, v)
        );

        dialog.show(getSupportFragmentManager(), "dialog_leave_confirm");
    }

    /**
     * Finds the dialog by its tag instead of holding a reference, and does nothing if no
     * `TwoButtonDialogFragment` is registered under that tag.
     */
    private static final void dismissConfirm(LeaveActivity $this, View it) {
        final Fragment fragment = $this.getSupportFragmentManager().findFragmentByTag("dialog_leave_confirm");
        if(fragment == null || (!(fragment instanceof TwoButtonDialogFragment))) {
            return;
        }

        ((TwoButtonDialogFragment)fragment).dismiss();
    }

    /**
     * Dismisses the confirmation if it is found, and opens the reason picker even when it is not.
     */
    private static final void confirmLeave(LeaveActivity $this, View it) {
        final Fragment fragment = $this.getSupportFragmentManager().findFragmentByTag("dialog_leave_confirm");
        if(fragment != null && fragment instanceof TwoButtonDialogFragment) {
            ((TwoButtonDialogFragment) fragment).dismiss();
        }

        $this.showReasonDialog();
    }

    private final void updateLeaveUi() {
        // Not subscribed: the button follows the typed text, as the text watcher does.
        if(subscribed) {
            // When subscribed, this branch shows the dim overlay, both error texts and the cover
            // layout, and disables the OK button.
            findCachedView(R.id.vSubscribeDim).setVisibility(View.VISIBLE);
            ((TextView)findCachedView(R.id.txtSubscribeError1)).setVisibility(View.VISIBLE);
            ((TextView)findCachedView(R.id.txtSubscribeError2)).setVisibility(View.VISIBLE);
            ((FrameLayout)findCachedView(R.id.frSubscribeCovers)).setVisibility(View.VISIBLE);
            ((Button)findCachedView(R.id.btnOk)).setEnabled(false);
        } else {
            ((Button)findCachedView(R.id.btnOk)).setEnabled(((EditText)findCachedView(R.id.etFollowText)).getText().toString().equals(followText));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_leave);

        // Must be loaded before `setupViews`, since the text watcher compares against this field.
        this.followText = getString(R.string.leave_messsage_subscriptions_follow_text);

        this.setupViews();
        // The status request runs after the views are wired, so its response can update them.
        this.loadSubscriptionStatus();
        this.setupInsets();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Here the up arrow goes through `onBackPressed`, rather than calling `finish`
            // directly.
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    
    // Looks a view up once and keeps it for later calls with the same id
    public View findCachedView(int id) {
        // A lookup made before `setContentView` returns null and is not cached, so a later call
        // can still find the view.
        View view = (View)this.viewCache.get(id);
        if (view == null)
        {
            view = this.findViewById(id);
            if (view != null)
            {
                this.viewCache.put(id, view);
            }
        }

        return view;
    }
}
