/*
 * Tests the More tab's screens against a StubServer, reached from Main through clicks as a user
 * would make them. The server subclass checks the answers map before its own dispatch, so a test
 * can make one endpoint fail or return a chosen body. more() signs in, records the resumed Main
 * and opens the More tab. tap and tapDialog click, follow to the screen that settles on top and
 * run its delayed steps. dialogText reads a tagged dialog's visible texts. Each test gets a new
 * server, which is stopped after the test.
 */
package com.dormetro.android.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.dormetro.android.R;
import com.dormetro.android.TestApp;
import com.dormetro.android.ui.common.WebActivity;
import com.dormetro.android.ui.intro.IntroActivity;
import com.dormetro.android.ui.lock.LockActivity;
import com.dormetro.android.ui.main.MainActivity;
import com.dormetro.android.ui.main.MyPageFragment;
import com.dormetro.android.ui.reset.ResetPasscodeActivity;
import com.dormetro.android.ui.reset.ResetPwdActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import stubserver.StubServer;

/** The More tab's jobs, reached from Main as a user does, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {
    private static final String EMAIL = "minako@mail.test", PASSWORD = "secret123";
    /** Answers that replace the stub server's for a method and path ("POST v1/user/help"). */
    private final Map<String, MockResponse> answers = new HashMap<>();
    /**
     * Checks the per-test answers first and falls back to the StubServer's normal answers for
     * every other request.
     */
    private final StubServer server = new StubServer() {
        @Override
        public synchronized MockResponse dispatch(RecordedRequest request) {
            // Key example: "POST /sis/v1/user/help?x=1" loses the leading "/sis/" and the query,
            // giving "POST v1/user/help".
            MockResponse answer = answers.get(request.getMethod() + " " + request.getPath().replaceFirst("^/sis/", "").split("\\?")[0]);
            return answer != null ? answer : super.dispatch(request);
        }
    };
    /**
     * Set by more() to the resumed MainActivity; tests start their taps from it.
     */
    private Activity main;

    @After
    public void stop() throws Exception {
        // Each test instance has its own server, so it is stopped after every test.
        server.stop();
    }

    private void more() throws Exception {
        more(EMAIL);
    }

    /** Signs in and opens the More tab. */
    private void more(String email) throws Exception {
        TestApp.logIn(server, email, PASSWORD, "1234"); // Main, with the first visit's guide page above it
        // Among the resumed activities the last MainActivity found is kept, so taps go to Main
        // rather than the guide page shown above it.
        for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (a instanceof MainActivity) {
                main = a;
            }
        }
        main.findViewById(R.id.tab_more).performClick();
        TestApp.idle();
    }

    /** Taps a view and returns the screen it settles on. */
    private static FragmentActivity tap(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        // Settle first to land on the screen the tap opened, then run that screen's delayed steps.
        return later(TestApp.settle(screen));
    }

    /** Lets the screen's delayed steps (loading at least 800 ms, ...) run. */
    private static FragmentActivity later(Activity screen) throws Exception {
        // Three rounds of one second each advance the main looper three seconds in total, idling
        // between rounds for the work each round queues.
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            TestApp.idle();
        }
        return (FragmentActivity) screen;
    }

    /** Taps the keypad buttons named prefix + digit. */
    private static void keys(Activity screen, String prefix, String digits) throws Exception {
        for (char d : digits.toCharArray()) {
            // Button ids are resolved by name, e.g. prefix "btn_key_" and digit '5' give the id
            // named "btn_key_5".
            screen.findViewById(screen.getResources().getIdentifier(prefix + d, "id", screen.getPackageName())).performClick();
        }
        TestApp.idle();
    }

    private static DialogFragment dialog(FragmentActivity screen, String tag) {
        // Returns null when nothing is registered under the tag.
        return (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The texts of the dialog shown under the tag ("" when none is shown). */
    private static String dialogText(FragmentActivity screen, String tag) {
        DialogFragment d = dialog(screen, tag);
        // A fragment that is missing, or found but no longer added, counts as no dialog; otherwise
        // the dialog's visible texts are joined with "|".
        return d == null || !d.isAdded() ? "" : String.join("|", TestApp.visibleTexts(d.getDialog().getWindow().getDecorView()));
    }

    /** Taps a view of the dialog shown under the tag and returns the screen it settles on. */
    private static FragmentActivity tapDialog(FragmentActivity screen, String tag, int id) throws Exception {
        // Clicks inside the dialog's own window, which the activity's views do not contain.
        dialog(screen, tag).getDialog().getWindow().getDecorView().findViewById(id).performClick();
        return later(TestApp.settle(screen));
    }

    private static String texts(Activity screen) {
        // Joins the screen's visible texts with "|", so assertions can search them with contains.
        return String.join("|", TestApp.visibleTexts(screen.getWindow().getDecorView()));
    }


    @Test
    public void changePasscode() throws Exception {
        more();
        FragmentActivity screen = tap(tap(main, R.id.menu_1), R.id.btnResetPasscode);
        assertTrue(screen instanceof ResetPasscodeActivity);
        // The current-code keypad uses the fr_reset_passcode_number_ ids; "9999" is not the
        // passcode "1234" set at login, so an alert appears.
        keys(screen, "fr_reset_passcode_number_", "9999");
        assertTrue(dialogText(screen, "alert").length() > 0);
        tapDialog(screen, "alert", R.id.btnConfirm);

        // The right code moves to a second keypad with btn_key_ ids: "5678" is entered, "5679"
        // fails to confirm it, then "5678" succeeds.
        keys(screen, "fr_reset_passcode_number_", "1234");
        keys(screen, "btn_key_", "5678");
        keys(screen, "btn_key_", "5679");
        assertTrue(texts(screen).contains("보안코드가 일치하지 않습니다."));
        keys(screen, "btn_key_", "5678");
        assertEquals("보안코드 변경이 완료되었습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void changePassword() throws Exception {
        more();
        FragmentActivity screen = tap(tap(main, R.id.menu_1), R.id.btnResetPwd);
        assertTrue(screen instanceof ResetPwdActivity);
        TestApp.type(screen, R.id.etPassword, "wrongsecret");
        tap(screen, R.id.btnConfirm);
        assertTrue(dialogText(screen, "alert").contains("The password does not match."));
        tapDialog(screen, "alert", R.id.btnConfirm);
        TestApp.type(screen, R.id.etPassword, PASSWORD);
        screen = tap(screen, R.id.btnConfirm);

        // With a seven-character entry the confirm button stays disabled, even though both fields
        // match.
        TestApp.type(screen, R.id.etPassword, "short12");
        TestApp.type(screen, R.id.etPasswordRe, "short12");
        assertFalse(screen.findViewById(R.id.btnConfirm).isEnabled());
        TestApp.type(screen, R.id.etPassword, "newsecret1");
        // The two new passwords differ, so the confirm button is enabled but the change fails with
        // a toast.
        TestApp.type(screen, R.id.etPasswordRe, "newsecret2");
        tap(screen, R.id.btnConfirm);
        assertEquals("비밀번호가 일치하지 않습니다.", ShadowToast.getTextOfLatestToast());
        TestApp.type(screen, R.id.etPasswordRe, "newsecret1");
        tap(screen, R.id.btnConfirm);
        assertEquals("비밀번호 변경이 완료되었습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        Activity intro = TestApp.restartLoggedOut(server); // the login takes the new password only
        // The old password is refused after the change, and the new one leads on to the lock
        // screen.
        TestApp.loginDialog(intro, EMAIL, PASSWORD);
        assertTrue(TestApp.alertTexts(intro).contains("Check your e-mail or password."));
        TestApp.confirmAlert((FragmentActivity) intro);
        assertTrue(TestApp.loginDialog(intro, EMAIL, "newsecret1") instanceof LockActivity);
    }

    @Test
    public void accountInfoLogOutAndTemporaryPassword() throws Exception { // account info, log out, and a password change after a temporary password
        more();
        FragmentActivity account = tap(main, R.id.menu_1);
        // The account screen masks the email: for the six-letter local part of EMAIL it keeps the
        // first two and last two letters and puts "**" between them.
        assertTrue(texts(account).contains("mi**ko@mail.test"));

        account = tap(account, R.id.btnLogout);
        // Only the first "|"-separated text, the alert's message, is compared.
        assertEquals("로그아웃 되었습니다.", dialogText(account, "alert").split("\\|")[0]);
        FragmentActivity intro = tapDialog(account, "alert", R.id.btnConfirm);
        assertTrue(intro instanceof IntroActivity);

        server.mailTempPassword(EMAIL);
        // The code the server last mailed is used as the password, and logging in with it opens
        // the password reset screen.
        FragmentActivity reset = (FragmentActivity) TestApp.loginDialog(intro, EMAIL, server.lastMailedCode(EMAIL));
        assertTrue(reset instanceof ResetPwdActivity);
        reset.onBackPressed(); // a temporary password must be replaced
        assertFalse(reset.isFinishing());
        TestApp.type(reset, R.id.etPassword, "newsecret1");
        TestApp.type(reset, R.id.etPasswordRe, "newsecret1");
        tap(reset, R.id.btnConfirm);
        assertEquals("비밀번호 변경이 완료되었습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(reset.isFinishing());
    }

    @Test
    public void leave() throws Exception {
        more();
        FragmentActivity screen = tap(tap(main, R.id.menu_1), R.id.btnLeave);
        assertTrue(screen instanceof LeaveActivity);
        // Leaving stays disabled until the confirmation phrase from the string resource is typed
        // in exactly.
        assertFalse(screen.findViewById(R.id.btnOk).isEnabled());
        TestApp.type(screen, R.id.etFollowText, screen.getString(R.string.leave_messsage_subscriptions_follow_text));
        screen = tap(screen, R.id.btnOk);
        tapDialog(screen, "dialog_leave_confirm", R.id.btn_confirm);
        // The reasons list is a plain Dialog, not a tagged fragment, so it is taken as the latest
        // dialog shown.
        android.app.Dialog reasons = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        reasons.cancel(); // no reason given: the account stays
        // settle returning the same screen shows that nothing new opened after the cancel.
        assertTrue(TestApp.settle(screen) == screen);

        tap(screen, R.id.btnOk);
        tapDialog(screen, "dialog_leave_confirm", R.id.btn_confirm);
        // The second round clicks the reasons dialog captured in the first round; picking the
        // first reason deletes the account and returns to the intro.
        reasons.findViewById(R.id.tvDialogItem1).performClick();
        Activity intro = TestApp.settle(screen);
        assertTrue(intro instanceof IntroActivity);
        TestApp.loginDialog(intro, EMAIL, PASSWORD); // the account is gone
        assertTrue(TestApp.alertTexts(intro).contains("Check your e-mail or password."));
    }

    @Test
    public void subscription() throws Exception { // the subscription screens and the subscriber's leave gate
        // Registers the product with its price and period with the billing test hook before the
        // subscription dialog loads it.
        BillingClient.testAddSubscription("membership.plus", "monthly", "₩9,900", "P1M");
        more();
        main.findViewById(R.id.btn_subscribe).performClick();
        later(TestApp.settle(main));
        FragmentActivity home = (FragmentActivity) main;
        String tag = "subscriptionsDialog";
        // The price is shown with a per-month suffix; on failure the assertion message is the
        // dialog's full text.
        assertTrue(dialogText(home, tag), dialogText(home, tag).contains("₩9,900 / 월"));

        tapDialog(home, tag, R.id.tvRestore); // restore finds nothing
        tapDialog(home, tag, R.id.btnSubscribe); // billing answers unpaid: nothing completes
        // Neither the restore nor the unpaid subscribe attempt may leave an alert behind.
        assertEquals("", dialogText(home, "alert"));

        server.acceptPurchase(BillingClient.testMakePurchase("membership.plus")); // the test's own call: the user pays
        tapDialog(home, tag, R.id.btnSubscribe);
        assertTrue(dialogText(home, "alert").contains(main.getString(R.string.subscriptions_msg_purchase_complete)));
        tapDialog(home, "alert", R.id.btnConfirm);
        // After the purchase completes, Main hides the subscribe button.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.btn_subscribe).getVisibility());

        // The subscription status view opens the details screen, which lists the product id.
        FragmentActivity details = tap(main, R.id.text_subscription_status);
        assertTrue(texts(details).contains("membership.plus"));
        details.finish();

        FragmentActivity leave = tap(tap(main, R.id.menu_1), R.id.btnLeave);
        assertEquals(View.VISIBLE, leave.findViewById(R.id.frSubscribeCovers).getVisibility()); // over the phrase field
        assertFalse(leave.findViewById(R.id.btnOk).isEnabled());
    }

    @Test
    public void pushSettings() throws Exception {
        more();
        FragmentActivity screen = tap(main, R.id.menu_0);
        Switch preview = screen.findViewById(R.id.switch_push_preview);
        // Preview starts switched on for a new session; the toggle must still read off when the
        // settings screen is reopened.
        assertTrue(preview.isChecked());
        tap(screen, R.id.switch_push_preview);
        screen.finish();
        assertFalse(((Switch) tap(main, R.id.menu_0).findViewById(R.id.switch_push_preview)).isChecked());
    }

    @Test
    public void invite() throws Exception {
        more();
        FragmentActivity screen = tap(main, R.id.menu_2);
        RecyclerView list = screen.findViewById(R.id.rv_invite);
        // Tapping the first invite row asks, in inviteCreateDialog, whether to create a code;
        // confirming issues it.
        list.getChildAt(0).performClick();
        TestApp.idle();
        screen = tapDialog(screen, "inviteCreateDialog", R.id.btn_confirm);
        // Tapping the issued row again copies the code and starts a chooser, whose EXTRA_INTENT
        // carries the share text.
        list.getChildAt(0).performClick();
        TestApp.idle();
        assertEquals("초대코드가 복사되었습니다. 친구에게 전달해주세요.", ShadowToast.getTextOfLatestToast());
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("[시스 초대코드] "));
        // The code is the first whitespace-separated word after the share prefix.
        String code = share.getStringExtra(Intent.EXTRA_TEXT).substring("[시스 초대코드] ".length()).split("\\s")[0];

        // an invite the server refuses to issue: the loading ends and the error shows
        answers.put("POST v1/user/invite", new MockResponse().setResponseCode(400));
        list.getChildAt(1).performClick();
        TestApp.idle();
        screen = tapDialog(screen, "inviteCreateDialog", R.id.btn_confirm);
        assertTrue(dialogText(screen, "alert").contains(screen.getString(R.string.msg_error)));
        // Cleared so later requests, including the friend's coupon registration, get the server's
        // normal answers.
        answers.clear();

        more("friend@mail.test"); // a friend registers the code on the help screen's coupon tab
        screen = tap(main, R.id.menu_3);
        pick(screen, R.id.tvTypeTop, "topDialog", 3); // 쿠폰등록
        TestApp.type(screen, R.id.etCoupon, code);
        tap(screen, R.id.settingButton);
        // The code issued to the first account registers as a coupon for the second.
        assertTrue(dialogText(screen, "alert").contains("The coupon is registered."));
    }

    @Test
    public void help() throws Exception {
        more();
        FragmentActivity screen = tap(main, R.id.menu_3);
        pick(screen, R.id.tvTypeTop, "topDialog", 2); // 이용문의
        tap(screen, R.id.settingButton);
        // Submitting with empty contents only shows a toast.
        assertEquals("내용을 입력해 주세요.", ShadowToast.getTextOfLatestToast());
        TestApp.type(screen, R.id.etContents, "How do I change my area?");
        tap(screen, R.id.settingButton);
        assertTrue(dialogText(screen, "alert").contains("문의/신고하기가 완료되었습니다."));
        tapDialog(screen, "alert", R.id.btnConfirm);

        screen = tap(main, R.id.menu_3);
        pick(screen, R.id.tvTypeTop, "topDialog", 3); // 쿠폰등록
        TestApp.type(screen, R.id.etCoupon, "NOSUCHCODE");
        tap(screen, R.id.settingButton);
        // An unknown code gets the server's invalid-coupon message in the alert.
        assertTrue(dialogText(screen, "alert").contains("This coupon is not valid."));
        tapDialog(screen, "alert", R.id.btnConfirm);

        // back from the coupon tab the category pickers still show; an inquiry the server refuses
        // without a message gets the generic one
        answers.put("POST v1/user/help", new MockResponse().setBody("{\"resultCode\":\"E0500\"}"));
        pick(screen, R.id.tvTypeTop, "topDialog", 2); // 이용문의
        // After returning from the coupon category, the second category picker is shown again.
        assertTrue(screen.findViewById(R.id.tvTypeCenter).isShown());
        TestApp.type(screen, R.id.etContents, "How do I change my area?");
        tap(screen, R.id.settingButton);
        assertTrue(dialogText(screen, "alert").contains(screen.getString(R.string.msg_retry_error)));
    }

    @Test
    public void helpCategorySheetKeepsItsListAfterARotation() throws Exception {
        more();
        FragmentActivity screen = tap(main, R.id.menu_3);
        tap(screen, R.id.tvTypeTop);
        // The bottom sheet opened before the recreate is found again under the same tag, and its
        // list still has the coupon row at position 3.
        screen = (FragmentActivity) TestApp.recreate(screen);
        ListView options = dialog(screen, "topDialog").requireView().findViewById(R.id.listView);
        shadowOf(options).performItemClick(3); // 쿠폰등록
        TestApp.idle();
        // Picking the coupon row shows the coupon input area.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llCoupon).getVisibility());
    }

    /** Opens the bottom sheet of options behind the view and picks one. */
    private static void pick(FragmentActivity screen, int id, String tag, int position) throws Exception {
        // tap settles and runs delayed steps, so the sheet is shown before its list is looked up.
        tap(screen, id);
        ListView options = dialog(screen, tag).requireView().findViewById(R.id.listView);
        // The shadow's performItemClick calls the list's item-click listener for that position.
        shadowOf(options).performItemClick(position);
        TestApp.idle();
    }

    @Test
    public void faqAndTerms() throws Exception {
        more();
        FragmentActivity faq = tap(main, R.id.menu_4);
        // The FAQ screen loads its page into the WebView on opening, so the URL loaded last is
        // checked.
        assertEquals("https://help.example/faq", shadowOf((WebView) faq.findViewById(R.id.webview)).getLastLoadedUrl());
        faq.finish();

        // The privacy page opens in a separate WebActivity from the terms screen.
        Activity web = tap(tap(main, R.id.menu_5), R.id.btn_privacy);
        assertTrue(web instanceof WebActivity);
        assertEquals("https://app.example/policy/privacy.html", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void version() throws Exception {
        more();
        FragmentActivity screen = tap(main, R.id.menu_6);
        // When the installed and latest versions are the same, the update button is disabled.
        assertTrue(texts(screen), texts(screen).contains("v 1.8.10|최신 버전 1.8.10"));
        assertFalse(screen.findViewById(R.id.update_button).isEnabled());
    }

    @Test
    public void versionScreenLeftAtOnce() throws Exception {
        // the version check due 200 ms after the screen opens does nothing once the user has left it
        more();
        main.findViewById(R.id.menu_6).performClick();
        Activity screen = TestApp.settle(main);
        assertTrue(screen instanceof SettingActivity);
        // The screen is closed before the delayed check runs, and the looper then moves 300 ms
        // ahead, past it.
        TestApp.close(screen);
        // The test passes if nothing throws once the delayed check has had its turn.
        TestApp.idleFor(300);
    }

    @Test
    public void moreTabWithoutLocationPermission() throws Exception {
        // with the location permission revoked Main has no People page, and the More tab still shows MyPage
        TestApp.logIn(server, EMAIL, PASSWORD, "1234");
        // The permission is denied after login, so the Main opened next starts without it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity home = (MainActivity) TestApp.open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        TestApp.idle();
        TestApp.click(home, R.id.tab_more);
        ViewPager pager = home.findViewById(R.id.viewPager);
        // The pager adapter field is read directly, to check which fragment backs the More tab's
        // current page.
        assertTrue(home.pagerAdapter.getItem(pager.getCurrentItem()) instanceof MyPageFragment);
    }
}
