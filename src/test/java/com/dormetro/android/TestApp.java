package com.dormetro.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dormetro.android.data.UserProfileDetail;
import com.dormetro.android.network.data.response.BaseResponse;
import com.dormetro.android.network.data.response.CodeLoginResponse;
import com.dormetro.android.network.service.SignupService;
import com.dormetro.android.network.service.UserInfoService;
import com.dormetro.android.ui.common.WebActivity;
import com.dormetro.android.utils.AppPref;
import com.dormetro.android.view.NonClearEditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/** Test helper: runs the app as a device does, against the stub server. */
public final class TestApp {
    private TestApp() {
    }

    /** Starts the server and the manifest's launcher activity; returns the screen the start settles on. */
    public static Activity start(StubServer server) throws Exception {
        server.start();
        // a new device and process: no stored state; the app makes its REST clients afresh from the setting
        com.dormetro.android.utils.AppPref.getPrefs().edit().clear().commit();
        SisApp.Companion.setSavedToken("");
        // a new backend: the chat sign-in service forgets the accounts of the last server
        java.lang.reflect.Field chatAccounts = com.google.firebase.auth.FirebaseAuth.class.getDeclaredField("passwords");
        chatAccounts.setAccessible(true);
        ((java.util.Map<?, ?>) chatAccounts.get(com.google.firebase.auth.FirebaseAuth.getInstance())).clear();
        com.google.firebase.auth.FirebaseAuth.getInstance().signOut();
        for (java.lang.reflect.Field f : SisApp.class.getDeclaredFields()) {
            if (f.getName().endsWith("Service") && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(app, launcher.activityInfo.name);
        return settle(Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get());
    }

    /**
     * Starts the app, makes the account through the app's own sign-up calls if the server lacks it (the mailed
     * code, a registered profile, the passcode), then logs in as a user does: Intro's login dialog, then the
     * passcode on the lock screen. Returns the screen it settles on (MainActivity).
     */
    public static Activity logIn(StubServer server, String email, String password, String passcode) throws Exception {
        Activity intro = start(server);
        String device = AppPref.instance.getDeviceUuid();
        SignupService signup = SisApp.Companion.getSignupService();
        if (signup.sendEmail(email, device).blockingFirst().isSuccess()) {
            signup.emailCodeValidate(server.lastMailedCode(email), device).blockingFirst();
            BaseResponse account = signup.requestSignup(device, password, password, true, "").blockingFirst();
            AppPref.instance.setLoginToken(account.getResultItem("token"), account.getResultItem("refreshToken"));
            UserInfoService user = SisApp.Companion.getUserInfoService();
            CodeLoginResponse access = user.regLock(passcode, passcode).blockingFirst();
            AppPref.instance.setAccessToken(access.getToken(), access.getRefreshToken());
            SisApp.Companion.setSavedToken(access.getToken());
            user.setFirstProfileDetail(new UserProfileDetail(email.split("@")[0])).blockingFirst();
            SisApp.Companion.logout();
            SisApp.Companion.setSavedToken("");
        // a new backend: the chat sign-in service forgets the accounts of the last server
        java.lang.reflect.Field chatAccounts = com.google.firebase.auth.FirebaseAuth.class.getDeclaredField("passwords");
        chatAccounts.setAccessible(true);
        ((java.util.Map<?, ?>) chatAccounts.get(com.google.firebase.auth.FirebaseAuth.getInstance())).clear();
        com.google.firebase.auth.FirebaseAuth.getInstance().signOut();
        }
        click(intro, R.id.btn_login);
        View dialog = ((DialogFragment) ((FragmentActivity) intro).getSupportFragmentManager().findFragmentByTag("login")).requireView();
        ((NonClearEditText) dialog.findViewById(R.id.loginEmail)).setText(email);
        ((NonClearEditText) dialog.findViewById(R.id.loginPassword)).setText(password);
        dialog.findViewById(R.id.btn_login_submit).performClick();
        Activity main = enterPasscode(settle(intro), passcode);
        if (main instanceof WebActivity) { // the first feed opens the on-boarding guide over Main once; the user closes it
            main.finish();
            main = under;
        }
        return main;
    }

    /** Types the digits on the lock screen's keypad; returns the screen it settles on. */
    public static Activity enterPasscode(Activity lock, String passcode) throws Exception {
        for (char digit : passcode.toCharArray()) {
            lock.findViewById(lock.getResources().getIdentifier("btn_lock_" + digit, "id", lock.getPackageName())).performClick();
        }
        return settle(lock);
    }

    /** Clicks the view with this id and lets the screen answer. */
    public static void click(Activity screen, int id) throws InterruptedException {
        screen.findViewById(id).performClick();
        idle();
    }

    /** The screen under the one the last settle returned. */
    public static Activity under;

    /** Lets background work and the main looper run, following the activities started, until it settles. */
    public static Activity settle(Activity current) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 20; i++) {
            idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(current).getNextStartedActivity();
            }
            if (next != null && next.getComponent() != null) {
                under = current;
                current = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        }
        return current;
    }

    /** Runs the main looper while RxJava's io threads answer. */
    public static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** The texts a user sees under the view. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Lets the main looper's clock run on by the time (the screens hold their loading for a while), then idles. */
    public static void idleFor(long millis) throws InterruptedException {
        idle();
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        idle();
    }

    /** Taps the list row that shows this text. */
    public static void tapRow(View root, String text) throws InterruptedException {
        View v = withText(root, text);
        while (!(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }

    /** The visible view under the root that shows this text, or null. */
    public static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
