/*
 * Checks two account states that the stub server marks after a first login. In one, a dormant
 * account is reactivated and then reaches the lock screen; in the other, a blocked account sees
 * its block reason and logs out. Each test logs in, has the server mark the account, restarts the
 * app logged out and logs in again through the login dialog.
 */
package com.dormetro.android.ui.common;

import static com.dormetro.android.TestApp.click;
import static com.dormetro.android.TestApp.confirmAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dormetro.android.R;
import com.dormetro.android.TestApp;
import com.dormetro.android.ui.intro.IntroActivity;
import com.dormetro.android.ui.lock.LockActivity;

import stubserver.StubServer;

/** Reactivate a dormant account, and see a service block and log out; the operator marks the account. */
@RunWith(RobolectricTestRunner.class)
public class AccountStateTest {
    private static final String EMAIL = "mina@mail.test", PASSWORD = "secret123";
    /**
     * Each test instance gets its own server, which is stopped after that test.
     */
    private final StubServer server = new StubServer();

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void dormantAccountReturnsAndLogsIn() throws Exception {
        TestApp.logIn(server, EMAIL, PASSWORD, "1234");
        server.markDormant(EMAIL);
        DormantAccountActivity dormant = (DormantAccountActivity) TestApp.loginDialog(TestApp.restartLoggedOut(server), EMAIL, PASSWORD);
        assertEquals("The account is dormant after a year without login.", text(dormant, R.id.tv_info));
        // The date shown must be some text followed by a space and a yyyy-MM-dd HH:mm time.
        assertTrue(text(dormant, R.id.dormant_date).matches(".+ \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

        click(dormant, R.id.btn_return);
        assertEquals("The account is active again. Please log in.", confirmAlert(dormant));
        Activity intro = TestApp.settle(dormant);
        assertEquals(IntroActivity.class, intro.getClass());
        // After reactivation, the same credentials must lead to the lock screen rather than the
        // dormant screen.
        assertEquals(LockActivity.class, TestApp.loginDialog(intro, EMAIL, PASSWORD).getClass());
    }

    @Test
    public void blockedAccountSeesItsBlockAndLogsOut() throws Exception {
        TestApp.logIn(server, EMAIL, PASSWORD, "1234");
        server.block(EMAIL, 7);
        Activity lock = TestApp.loginDialog(TestApp.restartLoggedOut(server), EMAIL, PASSWORD);
        // A blocked account still gets through the login dialog and the passcode; the block screen
        // only appears after the passcode is entered.
        BlockAccountActivity block = (BlockAccountActivity) TestApp.enterPasscode(lock, "1234");
        assertTrue(text(block, R.id.block_info).contains("사유: report"));

        click(block, R.id.logout);
        assertEquals("로그아웃 되었습니다.", confirmAlert(block));
        assertEquals(IntroActivity.class, TestApp.settle(block).getClass());
    }
}
