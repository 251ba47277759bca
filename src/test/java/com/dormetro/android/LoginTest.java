package com.dormetro.android;

import static org.junit.Assert.assertEquals;

import com.dormetro.android.ui.main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** J3/J4: e-mail login from Intro's dialog, then the passcode on the lock screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final StubServer server = new StubServer();

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void logsInWithEmailAndPasscode() throws Exception {
        assertEquals(MainActivity.class, TestApp.logIn(server, "mina@mail.test", "secret123", "1234").getClass());
    }
}
