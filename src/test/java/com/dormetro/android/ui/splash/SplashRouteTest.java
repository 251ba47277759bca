package com.dormetro.android.ui.splash;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.dormetro.android.TestApp;
import com.dormetro.android.ui.common.BlockAccountActivity;
import com.dormetro.android.ui.lock.LockActivity;
import com.dormetro.android.ui.main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** J1: the launcher's Splash routes by the session (a new device lands on Intro: StartTest). */
@RunWith(RobolectricTestRunner.class)
public class SplashRouteTest {
    private final StubServer server = new StubServer();

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void routesToLockThenMain() throws Exception {
        TestApp.logInToLock(server, "juno@mail.test", "secret123", "1234");
        Activity lock = TestApp.launch(); // logged in, passcode not given yet
        assertEquals(LockActivity.class, lock.getClass());
        assertEquals(MainActivity.class, TestApp.enterPasscode(lock, "1234").getClass());
        assertEquals(MainActivity.class, TestApp.launch().getClass()); // a valid access session
    }

    @Test
    public void blockedAccountRoutesToBlockScreen() throws Exception {
        Activity lock = TestApp.logInToLock(server, "kai@mail.test", "secret123", "1234");
        server.blockAccount("kai@mail.test", 1);
        assertEquals(BlockAccountActivity.class, TestApp.enterPasscode(lock, "1234").getClass());
        assertEquals(BlockAccountActivity.class, TestApp.launch().getClass());
    }
}
