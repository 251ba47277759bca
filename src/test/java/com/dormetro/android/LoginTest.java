/*
 * Drives Intro's login through TestApp against a fresh StubServer. One full login must end on
 * MainActivity, and three inputs must be refused by the dialog while the app stays on Intro.
 */
package com.dormetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dormetro.android.ui.intro.IntroActivity;
import com.dormetro.android.ui.main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Log in with e-mail and password from Intro's login dialog (then the passcode). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * A new stub for each test, stopped after each; TestApp.start starts it.
     */
    private final StubServer server = new StubServer();

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void logsInWithEmailAndPasscode() throws Exception {
        assertEquals(MainActivity.class, TestApp.logIn(server, "mina@mail.test", "secret123", "1234").getClass());
    }

    @Test
    public void loginDialogRejectsBadInput() throws Exception {
        Activity intro = TestApp.start(server);
        // A blank e-mail, and then one without an at sign, are refused with toasts before any
        // request; an unknown account comes back as the alert's message.
        TestApp.loginDialog(intro, "", "secret123");
        assertEquals("아이디 또는 비밀번호를 확인해주세요.", ShadowToast.getTextOfLatestToast());
        TestApp.loginDialog(intro, "mina", "secret123");
        assertEquals("메일 형식이 맞지 않습니다.", ShadowToast.getTextOfLatestToast());
        TestApp.loginDialog(intro, "nobody@mail.test", "secret123");
        assertTrue(TestApp.alertTexts(intro).contains("Check your e-mail or password."));
        // settle returning the same Intro means no screen was started.
        assertEquals(intro, TestApp.settle(intro));
        assertEquals(IntroActivity.class, intro.getClass());
    }
}
