package com.dormetro.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.webkit.WebView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import app.cert.CertFragment;


import com.dormetro.android.data.UserProfileDetail;
import com.google.firebase.auth.FirebaseAuth;
import com.dormetro.android.network.data.response.BaseResponse;
import com.dormetro.android.network.data.response.CodeLoginResponse;
import com.dormetro.android.network.service.SignupService;
import com.dormetro.android.network.service.UserInfoService;
import com.dormetro.android.ui.common.WebActivity;
import com.dormetro.android.utils.AppPref;
import com.dormetro.android.view.NonClearEditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/** Test helper: runs the app as a device does, against the stub server. */
public final class TestApp {
    private TestApp() {
    }


    /** Starts the server and the manifest's launcher activity; returns the screen the start settles on. */
    public static Activity start(StubServer server) throws Exception {
        server.start();
        // This runs after server.start and before anything reads a preference, so the device id
        // and tokens read later belong to this new device.
        AppPref.getPrefs().edit().clear().commit(); // a new device: AppPref's file outlives a test
        SisApp.Companion.setSavedToken(""); // as in a new process: no token in memory, the REST services made afresh
        for (Field cached : SisApp.class.getDeclaredFields()) {
            // Every static field whose type is in the network.service package is reset, so each
            // service is rebuilt against this server's URL. Other statics keep their values.
            if (Modifier.isStatic(cached.getModifiers()) && cached.getType().getName().startsWith("com.dormetro.android.network.service.")) {
                cached.setAccessible(true);
                cached.set(null, null);
            }
        }
        // a new backend: the chat sign-in service forgets the accounts of the last server
        Field chatAccounts = FirebaseAuth.class.getDeclaredField("passwords");
        // The field is private and found by name, so renaming it makes getDeclaredField throw
        // NoSuchFieldException.
        chatAccounts.setAccessible(true);
        ((java.util.Map<?, ?>) chatAccounts.get(FirebaseAuth.getInstance())).clear();
        // The sign-out comes after the accounts are cleared, so no signed-in user remains from the
        // last server.
        FirebaseAuth.getInstance().signOut();
        // The permission is granted before the launcher activity is created, so the start never
        // asks for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The process state must be reset before launch, because the launcher activity's creation
        // runs against it.
        newProcess();
        return launch();
    }

    /**
     * Android's part at a process start: the manifest's androidx.startup provider is created, which attaches
     * ProcessLifecycleOwner to the application, then the application observes it (SisApp.onCreate's call, which
     * Robolectric ran before any provider). ProcessLifecycleOwner and androidx.startup keep their state in statics that
     * outlive a process here, so they are first set back to a new process's state.
     */
    private static void newProcess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LifecycleOwner owner = ProcessLifecycleOwner.get();
        // These are name/value pairs read two at a time. Five fields take ten elements: names at
        // even indexes, values at the odd index after each. Both "sent" flags start true, as in a
        // process where no activity has started yet.
        Object[] fresh = {"mRegistry", new LifecycleRegistry(owner), "mStartedCounter", 0, "mResumedCounter", 0, "mPauseSent", true, "mStopSent", true};
        for (int i = 0; i < fresh.length; i += 2) {
            // These are private androidx fields looked up by name; a library whose fields are
            // named differently makes this throw.
            Field f = ProcessLifecycleOwner.class.getDeclaredField((String) fresh[i]);
            f.setAccessible(true);
            f.set(owner, fresh[i + 1]);
        }
        Field appInitializer = AppInitializer.class.getDeclaredField("sInstance");
        appInitializer.setAccessible(true);
        // With no instance, the provider's next run builds a new AppInitializer and runs the
        // initializers again instead of finding them done.
        appInitializer.set(null, null);
        Field dispatcher = Class.forName("androidx.lifecycle.LifecycleDispatcher").getDeclaredField("sInitialized");
        dispatcher.setAccessible(true);
        // A new, false flag lets the dispatcher register its activity callbacks again.
        dispatcher.set(null, new java.util.concurrent.atomic.AtomicBoolean());
        Field callbacks = Application.class.getDeclaredField("mActivityLifecycleCallbacks"); // the last process's
        callbacks.setAccessible(true);
        ((List<?>) callbacks.get(app)).removeIf(c -> c.getClass().getName().startsWith("androidx.lifecycle."));
        // The last process's screens no longer count for leaveFor, recreate or close.
        opened.clear();
        // The authority must match the one the manifest gives InitializationProvider: the package
        // name plus ".androidx-startup".
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        // This must follow the provider, which attaches ProcessLifecycleOwner first. The cast
        // requires SisApp to implement LifecycleObserver.
        owner.getLifecycle().addObserver((LifecycleObserver) app);
    }

    /** The screens opened since the start, as Android keeps them. */
    private static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    /** Builds the screen as Android does, with a copy of its intent (through a Parcel), and keeps it as opened. */
    public static Activity open(Class<? extends Activity> type, Intent intent) {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Reading starts at the cursor the write left at the end, so it is moved back to 0 before
        // the intent is read.
        parcel.setDataPosition(0);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, Intent.CREATOR.createFromParcel(parcel)).setup();
        parcel.recycle();
        opened.add(screen);
        return screen.get();
    }

    /** The screen is recreated as on a rotation (its state saved and handed to a new instance); returns the new one. */
    public static Activity recreate(Activity screen) throws InterruptedException {
        // The screen must have come from open; any other screen makes get() throw
        // NoSuchElementException.
        ActivityController<? extends Activity> controller = opened.stream().filter(c -> c.get() == screen).findFirst().get();
        controller.recreate();
        idle();
        return controller.get();
    }

    /**
     * The user leaves the app for a while: Android stops its screens (a finished one is destroyed), the device's clock
     * runs on by the time, then the launcher icon brings the app's last screen back to the front. Returns that screen.
     */
    public static Activity leaveFor(long millis) throws Exception {
        // The screens are walked in opening order, so this ends as the latest-opened screen that
        // wasn't finishing. At least one such screen is needed.
        ActivityController<? extends Activity> last = null;
        for (ActivityController<? extends Activity> screen : opened) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop();
                // Only a finishing screen is destroyed; the others stay stopped, as Android keeps
                // them.
                if (screen.get().isFinishing()) {
                    screen.destroy();
                } else {
                    last = screen;
                }
            }
        }
        // The clock runs on while every screen is stopped, so delays measured from the stop have
        // passed when the last screen restarts.
        idleFor(millis);
        last.restart().resume();
        idle();
        return last.get();
    }

    /** The user leaves the opened screen (back): it finishes, then Android pauses, stops and destroys it. */
    public static void close(Activity screen) throws InterruptedException {
        for (ActivityController<? extends Activity> opening : opened) {
            if (opening.get() == screen) {
                // finish comes before the lifecycle calls, so isFinishing is true in onPause,
                // onStop and onDestroy, as after back. The controller stays in opened; leaveFor
                // skips it because it is destroyed.
                screen.finish();
                opening.pause().stop().destroy();
            }
        }
        idle();
    }

    /** Opens the app from the launcher icon as Android does; returns the screen it settles on. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The launcher activity is the first MAIN/LAUNCHER match in this package.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        // The class name makes the intent explicit, as the launcher's intent is.
        launch.setClassName(app, launcher.activityInfo.name);
        return settle(open(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch));
    }

    /**
     * Starts the app, makes the account through the app's own sign-up calls if the server lacks it (the mailed
     * code, a registered profile, the passcode), then logs in as a user does: Intro's login dialog, then the
     * passcode on the lock screen. Returns the screen it settles on (MainActivity).
     */
    public static Activity logIn(StubServer server, String email, String password, String passcode) throws Exception {
        Activity main = enterPasscode(logInToLock(server, email, password, passcode), passcode);
        // settle keeps in under the screen the guide opened over, which is Main.
        if (main instanceof WebActivity) { // the first feed opens the on-boarding guide over Main once; the user closes it
            main.finish();
            main = under;
        }
        return main;
    }

    /** logIn up to the lock screen: returns the screen Intro's login dialog settles on. */
    public static Activity logInToLock(StubServer server, String email, String password, String passcode) throws Exception {
        Activity intro = start(server);
        // This is read after start, because start cleared the preferences that held the last
        // device's id.
        String device = AppPref.instance.getDeviceUuid();
        SignupService signup = SisApp.Companion.getSignupService();
        // The sign-up only runs when the server accepts the address; a known address is refused
        // (as with E1001), and the account is reused.
        if (signup.sendEmail(email, device).blockingFirst().isSuccess()) {
            signup.emailCodeValidate(server.lastMailedCode(email), device).blockingFirst();
            BaseResponse account = signup.requestSignup(device, password, password, true, "").blockingFirst();
            AppPref.instance.setLoginToken(account.getResultItem("token"), account.getResultItem("refreshToken"));
            UserInfoService user = SisApp.Companion.getUserInfoService();
            CodeLoginResponse access = user.regLock(passcode, passcode).blockingFirst();
            AppPref.instance.setAccessToken(access.getToken(), access.getRefreshToken());
            // The saved token must be set before the profile call so that call is made as the new
            // account.
            SisApp.Companion.setSavedToken(access.getToken());
            user.setFirstProfileDetail(new UserProfileDetail(email.split("@")[0])).blockingFirst();
            // The session made for sign-up is dropped and the saved token is emptied, so the login
            // dialog starts with no session.
            SisApp.Companion.logout();
            SisApp.Companion.setSavedToken("");
        }
        return loginDialog(intro, email, password);
    }

    /** The session ends (as after logging out) and the app starts again; returns the screen it lands on (Intro). */
    public static Activity restartLoggedOut(StubServer server) throws Exception {
        SisApp.Companion.logout();
        return start(server);
    }

    /** Logs in on Intro's login dialog with the e-mail and password; returns the screen it settles on. */
    public static Activity loginDialog(Activity intro, String email, String password) throws Exception {
        // The dialog is opened only if it isn't already shown, so a dialog left open by a failed
        // login is reused.
        if (((FragmentActivity) intro).getSupportFragmentManager().findFragmentByTag("login") == null) {
            click(intro, R.id.btn_login);
        }
        View dialog = ((DialogFragment) ((FragmentActivity) intro).getSupportFragmentManager().findFragmentByTag("login")).requireView();
        ((NonClearEditText) dialog.findViewById(R.id.loginEmail)).setText(email);
        ((NonClearEditText) dialog.findViewById(R.id.loginPassword)).setText(password);
        dialog.findViewById(R.id.btn_login_submit).performClick();
        return settle(intro);
    }

    /** Types the digits on the lock screen's keypad; returns the screen it settles on. */
    public static Activity enterPasscode(Activity lock, String passcode) throws Exception {
        for (char digit : passcode.toCharArray()) {
            // Keys are looked up by name: passcode "1234" taps btn_lock_1 through btn_lock_4.
            lock.findViewById(lock.getResources().getIdentifier("btn_lock_" + digit, "id", lock.getPackageName())).performClick();
        }
        return settle(lock);
    }

    /** The texts of the alert the screen shows, or none. */
    public static List<String> alertTexts(Activity screen) {
        DialogFragment alert = (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("alert");
        // With no fragment tagged "alert", the result is an empty list, never null.
        return alert == null ? new ArrayList<>() : visibleTexts(alert.requireDialog().getWindow().getDecorView());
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
        // There are always 20 rounds, with no early exit, so a chain of up to 20 started screens
        // is followed. Each round's idle sleeps at least 100 ms, so a settle takes at least 2 s.
        for (int i = 0; i < 20; i++) {
            idle();
            // Starts made through the application are checked before the current screen's own.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(current).getNextStartedActivity();
            }
            // An intent without a component, like an implicit one, is consumed but not followed.
            if (next != null && next.getComponent() != null) {
                under = current;
                current = open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            }
        }
        return current;
    }

    /** Hands the finished screen's result to the screen that started it for one, as Android does. */
    public static void back(Activity caller, Activity done) throws InterruptedException {
        ShadowActivity.IntentForResult asked = shadowOf(caller).getNextStartedActivityForResult();
        // The caller's started-for-result intent is consumed here, and the finished screen's
        // result code and intent are handed back.
        shadowOf(caller).receiveResult(asked.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        idle();
    }

    /** Runs the main looper while RxJava's io threads answer. */
    public static void idle() throws InterruptedException {
        // The main looper runs 5 times with 20 ms sleeps, giving io threads about 100 ms to post
        // their answers before the next run.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** The texts a user sees on the screen. */
    public static List<String> visibleTexts(Activity screen) {
        return visibleTexts(screen.getWindow().getDecorView());
    }

    /** The texts a user sees under the view. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that isn't VISIBLE (INVISIBLE or GONE) hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Empty texts are left out. The order is depth-first, as the views are laid out.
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

    /** Types the text into the field with this id, replacing what it held. */
    public static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Taps the digit keys (ids btn_key_0 .. btn_key_9) of the passcode pad shown. */
    public static void keys(Activity screen, String digits) throws InterruptedException {
        for (char c : digits.toCharArray()) {
            // The keys are found by name, like btn_key_0; a digit string "42" taps btn_key_4 and
            // then btn_key_2.
            click(screen, screen.getResources().getIdentifier("btn_key_" + c, "id", screen.getPackageName()));
        }
    }

    /** The message of the alert shown, which is then confirmed as a user taps its button. */
    public static String confirmAlert(FragmentActivity screen) throws InterruptedException {
        View alert = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("alert")).getView();
        // The message is read before the click, because confirming dismisses the alert.
        String message = ((TextView) alert.findViewById(R.id.tvContents)).getText().toString();
        alert.findViewById(R.id.btnConfirm).performClick();
        idle();
        return message;
    }

    /**
     * The identity-check page's part: the outside service's page (CertFragment's WebView) can't be had, so the test
     * sends the result URL the page would load (certresult://result_type=...) to the fragment's WebViewClient.
     */
    public static void certPage(FragmentActivity screen, String result) throws InterruptedException {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the page loads 800 ms after the dialog opens
        Fragment cert = screen.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CertFragment).findFirst().get();
        WebView page = cert.requireView().findViewById(R.id.authWebView);
        // The URL goes straight to the fragment's WebViewClient; no page is loaded.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "certresult://result_type=" + result);
        idle();
    }

    /** Lets the main looper's clock run on by the time (the screens hold their loading for a while), then idles. */
    public static void idleFor(long millis) throws InterruptedException {
        // Pending work is posted before the clock jumps. The idle after the jump runs what the
        // jump released and the io answers that follow.
        idle();
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        idle();
    }

    /** Taps the list row that shows this text. */
    public static void tapRow(View root, String text) throws InterruptedException {
        View v = withText(root, text);
        // The loop climbs to the direct child of the RecyclerView, which is the row that takes the
        // click.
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
        // contentEquals compares with the shown CharSequence, so styled text matches too. The
        // first match, depth-first, is returned.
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
