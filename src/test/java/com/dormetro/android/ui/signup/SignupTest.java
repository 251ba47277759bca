/*
 * Drives one complete sign-up against a stub server and asserts each refusal a user can meet on
 * the way. Every step advances with the same actionButton click, so a refusal shows as the toast
 * or alert text checked right after it, and retyping repeats that step. Once the passcode is
 * accepted the activity finishes, Intro's result leads through Welcome to Main, and a logged-out
 * restart proves the new credentials work.
 */
package com.dormetro.android.ui.signup;

import static com.dormetro.android.TestApp.confirmAlert;
import static com.dormetro.android.TestApp.click;
import static com.dormetro.android.TestApp.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.dormetro.android.R;
import com.dormetro.android.TestApp;
import com.dormetro.android.ui.main.MainActivity;
import com.dormetro.android.ui.welcome.WelcomeActivity;

import app.auth.LockPasscodeFragment;
import stubserver.StubServer;

/** Sign-up from Intro's button through every step against the stub server, with the checks a user can trip. */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own server, which is stopped
     * after that test.
     */
    private final StubServer server = new StubServer();

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void signsUpFromIntroAndReachesMain() throws Exception {
        Activity intro = TestApp.start(server);
        click(intro, R.id.btn_signup);
        // Robolectric only records Intro's start request; the test opens that intent itself and
        // later answers it.
        Intent started = shadowOf(intro).getNextStartedActivity();
        SignupActivity signup = (SignupActivity) TestApp.open(SignupActivity.class, started);

        click(signup, R.id.actionButton); // access notice
        click(signup, R.id.actionButton); // terms, none checked
        // The step stays put and only a toast appears; checking cbAgreeAll lets the same click
        // pass.
        assertEquals("서비스 이용을 위해 필수항목 동의가 필요합니다.", ShadowToast.getTextOfLatestToast());
        click(signup, R.id.cbAgreeAll);
        click(signup, R.id.actionButton);
        type(signup, R.id.etPhone, "01012345678");
        click(signup, R.id.actionButton);
        click(signup, R.id.btn_cert);
        TestApp.certPage(signup, "R00&key=k1&eun=n1&ebd=b1&eph=p1");

        type(signup, R.id.etEmail, "mina@mail");
        click(signup, R.id.actionButton);
        // The first address is refused with an alert; the second differs only by ending in .test.
        assertEquals("invalid e-mail", confirmAlert(signup));
        type(signup, R.id.etEmail, "mina@mail.test");
        click(signup, R.id.actionButton);
        type(signup, R.id.etAccountCode, "wrong");
        click(signup, R.id.actionButton);
        assertEquals("The code does not match.", confirmAlert(signup));
        // A wrong code is refused first; the right one is read back from what the stub server
        // mailed to that address.
        type(signup, R.id.etAccountCode, server.lastMailedCode("mina@mail.test"));
        click(signup, R.id.actionButton);

        type(signup, R.id.et_password, "secret123");
        type(signup, R.id.etPasswordRe, "secret124");
        click(signup, R.id.actionButton);
        assertEquals("비밀번호가 일치하지 않습니다.", ShadowToast.getTextOfLatestToast());
        // Matching but short passwords fail a different check, which is reported by an alert
        // rather than a toast.
        type(signup, R.id.et_password, "short");
        type(signup, R.id.etPasswordRe, "short");
        click(signup, R.id.actionButton);
        assertEquals("Check the password.", confirmAlert(signup));
        type(signup, R.id.et_password, "secret123");
        type(signup, R.id.etPasswordRe, "secret123");
        click(signup, R.id.actionButton);

        assertTrue(signup.getCurrentBaseFragment() instanceof LockPasscodeFragment);
        // Eight digits bring up the passcode-mismatch message; the four-digit entry after it is
        // accepted.
        TestApp.keys(signup, "12345678");
        assertTrue(TestApp.visibleTexts(signup.getWindow().getDecorView()).contains("보안코드가 일치하지 않습니다."));
        TestApp.keys(signup, "1234");
        TestApp.settle(signup); // the passcode registration answers
        assertTrue(signup.isFinishing());

        // Robolectric never delivers results by itself, so Intro is handed RESULT_OK for the
        // intent it started.
        shadowOf(intro).receiveResult(started, Activity.RESULT_OK, null);
        Activity welcome = TestApp.settle(intro);
        assertEquals(WelcomeActivity.class, welcome.getClass());
        click(welcome, R.id.btn_start);
        assertEquals(MainActivity.class, TestApp.settle(welcome).getClass());

        TestApp.restartLoggedOut(server); // the new account logs in with its password and passcode
        assertEquals(MainActivity.class, TestApp.logIn(server, "mina@mail.test", "secret123", "1234").getClass());
    }
}
