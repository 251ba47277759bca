/*
 * Logs in as far as the lock screen with passcode 1234, then enters a wrong passcode five times.
 * The first wrong entry stays on the lock screen and shows a mismatch message. After the fifth,
 * the keypad grid is hidden and the block message is shown.
 */
package com.dormetro.android.ui.lock;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.dormetro.android.R;
import com.dormetro.android.TestApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The passcode on the lock screen; wrong passcodes, and the keypad blocked after five. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {
    private final StubServer server = new StubServer();

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void wrongPasscodesBlockTheKeypad() throws Exception {
        Activity lock = TestApp.logInToLock(server, "ari@mail.test", "secret123", "1234");
        // enterPasscode returns the screen shown after the entry, and a wrong code keeps the lock
        // activity in front.
        assertEquals(LockActivity.class, TestApp.enterPasscode(lock, "9999").getClass());
        assertEquals("The passcode does not match.", ((TextView) lock.findViewById(R.id.tvPinState)).getText().toString());
        // Together with the entry above, this loop makes five wrong entries in all.
        for (int i = 0; i < 4; i++) {
            TestApp.enterPasscode(lock, "9999");
        }
        assertEquals(View.INVISIBLE, lock.findViewById(R.id.glPassCode).getVisibility());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.tvBlockMsg).getVisibility());
    }
}
