/*
 * Drives the identity-check flows under Robolectric. One flow finds an ID and then a password from
 * the login dialog; the other resets the lock passcode from the lock screen. For each try the test
 * taps btn_auth and has TestApp.certPage answer with a result string, and the screen's txt_title
 * then reports the outcome. The passcode reset is also checked across a recreation of its
 * activity, and its OK result is handed back to the lock screen to unlock with the new passcode.
 */
package com.dormetro.android.ui.find;

import static com.dormetro.android.TestApp.certPage;
import static com.dormetro.android.TestApp.click;
import static com.dormetro.android.TestApp.keys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dormetro.android.R;
import com.dormetro.android.TestApp;
import com.dormetro.android.ui.common.WebActivity;
import com.dormetro.android.ui.main.MainActivity;

import stubserver.StubServer;

/** Find ID / password and reset a forgotten passcode, through the identity check (its page's part done by TestApp.certPage). */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {
    /**
     * Each test gets a fresh server, which is stopped after it.
     */
    private final StubServer server = new StubServer();

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.txt_title)).getText().toString();
    }

    @Test
    public void findsIdThenPassword() throws Exception {
        FragmentActivity intro = (FragmentActivity) TestApp.start(server);
        click(intro, R.id.btn_login);
        ((DialogFragment) intro.getSupportFragmentManager().findFragmentByTag("login")).requireView()
                .findViewById(R.id.textview_idfind).performClick();
        FindIdPwActivity find = (FindIdPwActivity) TestApp.settle(intro);

        click(find, R.id.btn_auth);
        // After R04 and the cancelled R01 the screen stays on the auth step and only changes its
        // title, so btn_auth is tapped again before each new try.
        certPage(find, "R04");
        assertEquals("일치하는 정보가 없습니다.", title(find));
        click(find, R.id.btn_auth);
        certPage(find, "R01&error_msg=cancel");
        assertEquals("본인인증이 취소 되었습니다.", title(find));
        click(find, R.id.btn_auth);
        // On R00 the email comes URL-encoded in error_msg, with %40 for @, and must appear decoded
        // as the title.
        certPage(find, "R00&error_msg=mina%40mail.test");
        assertEquals("mina@mail.test", title(find));

        // This notice link moves the same screen to the password step, which then runs the same
        // identity check.
        click(find, R.id.txt_notice_none_id_pw);
        click(find, R.id.btn_auth);
        certPage(find, "R00&error_msg=mina%40mail.test");
        assertTrue(title(find).startsWith("임시 비밀번호가 회원님의 메일 mina@mail.test로 발송되었습니다."));
        TestApp.withText(find.getWindow().getDecorView(), "확인").performClick(); // the user closes the step with 확인
        assertTrue(find.isFinishing());
    }

    @Test
    public void resetsForgottenPasscodeFromLock() throws Exception {
        TestApp.logIn(server, "mina@mail.test", "secret123", "1234");
        Activity lock = TestApp.loginDialog(TestApp.restartLoggedOut(server), "mina@mail.test", "secret123");
        click(lock, R.id.tvPasscordFind);
        // The reset intent is captured before settle, so that the result can be sent back to lock
        // later.
        Intent started = shadowOf(lock).peekNextStartedActivityForResult().intent;
        ResetLockPasscodeActivity reset = (ResetLockPasscodeActivity) TestApp.settle(lock);

        click(reset, R.id.btn_auth);
        certPage(reset, "R04");
        assertEquals("일치하는 정보가 없습니다.", title(reset));
        click(reset, R.id.btn_auth);
        certPage(reset, "R00&key=k1&eun=n1&ebd=b1&eph=p1");
        // After a successful check the new passcode is typed twice, 5678 as the code and 5678
        // again to confirm it.
        keys(reset, "56785678");
        TestApp.settle(reset);
        assertTrue(reset.isFinishing());

        // Robolectric does not pass the finished activity's result back by itself, so the OK
        // result is delivered to lock here.
        shadowOf(lock).receiveResult(started, Activity.RESULT_OK, null);
        Activity after = TestApp.enterPasscode(lock, "5678"); // the new passcode unlocks; Main may show its on-boarding guide on top
        assertEquals(MainActivity.class, (after instanceof WebActivity ? TestApp.under : after).getClass());
    }

    @Test
    public void resetPasscodeFinishesAfterRotation() throws Exception {
        // the new-passcode step survives a rotation: finishing it afterwards ends the reset with OK
        TestApp.logIn(server, "mina@mail.test", "secret123", "1234");
        Activity lock = TestApp.loginDialog(TestApp.restartLoggedOut(server), "mina@mail.test", "secret123");
        click(lock, R.id.tvPasscordFind);
        ResetLockPasscodeActivity reset = (ResetLockPasscodeActivity) TestApp.settle(lock);
        click(reset, R.id.btn_auth);
        certPage(reset, "R00&key=k1&eun=n1&ebd=b1&eph=p1");

        // The activity is recreated as on rotation before the passcode is typed, so the
        // new-passcode step must survive it.
        Activity rotated = TestApp.recreate(reset);
        keys(rotated, "56785678");
        TestApp.settle(rotated);
        assertTrue(rotated.isFinishing());
        // Finishing after the recreation must still set RESULT_OK on the new instance.
        assertEquals(Activity.RESULT_OK, shadowOf(rotated).getResultCode());
    }
}
