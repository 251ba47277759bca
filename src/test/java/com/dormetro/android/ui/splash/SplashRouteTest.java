package com.dormetro.android.ui.splash;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.dormetro.android.SisApp;
import com.dormetro.android.TestApp;
import com.dormetro.android.ui.common.BlockAccountActivity;
import com.dormetro.android.ui.lock.LockActivity;
import com.dormetro.android.ui.main.MainActivity;
import com.dormetro.android.utils.AppPref;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        TestApp.enterPasscode(lock, "1234").finish(); // the first visit's guide page over Main
        assertEquals(MainActivity.class, TestApp.under.getClass());
        assertEquals(MainActivity.class, TestApp.launch().getClass()); // a valid access session
    }

    @Test
    public void blockedAccountRoutesToBlockScreen() throws Exception {
        Activity lock = TestApp.logInToLock(server, "kai@mail.test", "secret123", "1234");
        server.block("kai@mail.test", 1);
        assertEquals(BlockAccountActivity.class, TestApp.enterPasscode(lock, "1234").getClass());
        assertEquals(BlockAccountActivity.class, TestApp.launch().getClass());
    }

    @Test
    public void backgroundTimeoutRestartsFromSplash() throws Exception { // J44
        TestApp.start(server);
        SisApp app = (SisApp) RuntimeEnvironment.getApplication();
        AppPref.instance.setStartBackgroundTime(System.currentTimeMillis() - 179 * 60_000L);
        app.onAppForegrounded(); // ProcessLifecycleOwner's ON_START
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        AppPref.instance.setStartBackgroundTime(System.currentTimeMillis() - 181 * 60_000L);
        app.onAppForegrounded();
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
