/*
 * Checks where the launcher sends the user for each kind of stored session and server state, with
 * each test against its own stub server. Logging in leaves the app at the lock screen until the
 * passcode is given. After that, a valid session launches straight into Main, an expired token
 * whose refresh fails comes back to Lock, and a blocked account lands on the block screen. Two
 * further tests cover leaving the app in the background past its timeout and a server that demands
 * a newer version.
 */
package com.dormetro.android.ui.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.Base64;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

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

/** The launcher's Splash routes by the session (a new device lands on Intro: StartTest). */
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
        // After the guide page finishes, the activity beneath it is Main.
        assertEquals(MainActivity.class, TestApp.under.getClass());
        assertEquals(MainActivity.class, TestApp.launch().getClass()); // a valid access session
    }

    @Test
    public void expiredSessionWhoseRefreshIsRefusedAsksForThePasscode() throws Exception {
        // a stored session whose token has run out, and whose refresh the server refuses, lands on the lock screen
        TestApp.logIn(server, "lena@mail.test", "secret123", "1234");
        SisApp.Companion.getUserInfoService().logout().blockingFirst(); // the server ends the session
        // The forged token is a JWT with an HS256 header and an exp claim set to the current time
        // in seconds minus 3600, one hour past; its parts are URL-safe Base64 without padding, as
        // JWT uses.
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String expired = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes()) + "."
                + b64.encodeToString(("{\"sub\":\"access\",\"exp\":" + (System.currentTimeMillis() / 1000 - 3600) + "}").getBytes()) + ".x";
        // The stored refresh token is kept, and it is the one the logout just ended on the server.
        AppPref.instance.setAccessToken(expired, AppPref.instance.getAccessRefreshToken());
        SisApp.Companion.setSavedToken(expired); // as a new process reads it
        assertEquals(LockActivity.class, TestApp.launch().getClass());
    }

    @Test
    public void blockedAccountRoutesToBlockScreen() throws Exception {
        Activity lock = TestApp.logInToLock(server, "kai@mail.test", "secret123", "1234");
        // The block is set after login, so it is met only when the passcode is checked, and every
        // later launch routes to the block screen as well.
        server.block("kai@mail.test", 1);
        assertEquals(BlockAccountActivity.class, TestApp.enterPasscode(lock, "1234").getClass());
        assertEquals(BlockAccountActivity.class, TestApp.launch().getClass());
    }

    @Test
    public void backgroundTimeoutRestartsFromSplash() throws Exception {
        TestApp.start(server);
        assertTrue(SisApp.Companion.isForeground());
        // A 179-minute absence starts nothing, while a 181-minute one restarts Splash, so the
        // limit lies between the two.
        TestApp.leaveFor(179 * 60_000L);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        TestApp.leaveFor(181 * 60_000L);
        assertEquals(SplashActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void requiredUpdateAsksForTheStorePageOrClosesTheApp() throws Exception {
        server.setVersions("1.9.0", 78, 78);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dormetro.android"));
        ResolveInfo storeApp = new ResolveInfo(); // the device's store app takes market: links
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "com.android.vending";
        storeApp.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        // This registration lets the market: intent resolve under Robolectric's package manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(store, storeApp);

        FragmentActivity splash = (FragmentActivity) TestApp.start(server);
        // Only the 1.9.0 version text is checked in the alert's message.
        assertTrue(TestApp.confirmAlert(splash).contains(" 1.9.0 "));
        // Confirming the alert opens the store page; only its Uri is compared, not the whole
        // intent.
        assertEquals(store.getData(), shadowOf(splash).getNextStartedActivity().getData());
        // A second launch shows the same required-update alert, tagged "alert"; backing out of its
        // dialog closes the app instead.
        FragmentActivity again = (FragmentActivity) TestApp.launch();
        ((DialogFragment) again.getSupportFragmentManager().findFragmentByTag("alert")).requireDialog().onBackPressed();
        TestApp.idle();
        assertTrue(again.isFinishing());
    }
}
