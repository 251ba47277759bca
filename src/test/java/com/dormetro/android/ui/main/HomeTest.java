/*
 * Drives the main screen of a signed-in user under Robolectric against a stub server. Each test
 * seeds posts, meets, popups, notices or banners through the app's own services or the server,
 * refreshes the feed, taps visible text and checks the screen the tap starts. The tap helpers
 * search the view tree for an exact text and click its nearest clickable ancestor. opened() reads
 * the next started intent and builds that activity, so it must follow the tap that starts the
 * screen. The statically cached services are cleared before each test so that they reach the new
 * server, and main() must run before any service call.
 */
package com.dormetro.android.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dormetro.android.R;
import com.dormetro.android.SisApp;
import com.dormetro.android.TestApp;
import com.dormetro.android.data.Board;
import com.dormetro.android.data.FeedCategory;
import com.dormetro.android.data.Meet;
import com.dormetro.android.enumtype.BoardActivityType;
import com.dormetro.android.enumtype.BoardItemType;
import com.dormetro.android.enumtype.MeetCategory;
import com.dormetro.android.enumtype.MeetTime;
import com.dormetro.android.ui.board.BoardCategoryActivity;
import com.dormetro.android.ui.board.BoardViewActivity;
import com.dormetro.android.ui.meet.MeetAddActivity;
import com.dormetro.android.ui.meet.MeetCategoryActivity;
import com.dormetro.android.ui.meet.MeetViewActivity;
import com.dormetro.android.ui.notification.NoticeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

import stubserver.StubServer;

/** The main screen's tabs, the feed, categories, meets and notices, as a signed-in user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own server, which
     * stop() shuts down afterwards.
     */
    private final StubServer server = new StubServer();

    /** The app keeps the services it made for the last test's server: a new server needs new ones. */
    @Before
    public void freshServices() throws Exception {
        // Clears every declared field of the app class whose name ends in Service. Passing null as
        // the target works only for static fields, so each such field must be static. A later
        // lookup then does not return a service bound to the previous test's server.
        for (java.lang.reflect.Field f : SisApp.class.getDeclaredFields()) {
            if (f.getName().endsWith("Service")) {
                // setAccessible lets the write reach fields that are not public.
                f.setAccessible(true);
                f.set(null, null);
            }
        }
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /**
     * Signs up a new account with an e-mail code and stores its login tokens. It then registers
     * lock passcode 1234 and the profile nickname, marks the profile registered and launches the
     * main screen. Each service call blocks on its first emission, so every step has finished
     * before the next begins.
     */
    private MainActivity main() throws Exception {
        // TEMP until TestApp.logIn lands
        TestApp.start(server);
        SisApp.Companion.getSignupService().sendEmail("a@b.test", "d1").blockingFirst();
        // The code that sendEmail mailed is read back from the stub server, so this line must come
        // after that call.
        SisApp.Companion.getSignupService().emailCodeValidate(server.lastMailedCode("a@b.test"), "d1").blockingFirst();
        com.dormetro.android.network.data.response.BaseResponse acc = SisApp.Companion.getSignupService().requestSignup("d1", "secret123", "secret123", true, "push").blockingFirst();
        com.dormetro.android.utils.AppPref.instance.setLoginToken(acc.getResultItem("token"), acc.getResultItem("refreshToken"));
        // Registering the lock returns an access token. It is saved as both token values and as
        // the app's current token for the service calls that follow.
        String t = SisApp.Companion.getUserInfoService().regLock("1234", "1234").blockingFirst().getToken();
        com.dormetro.android.utils.AppPref.instance.setAccessToken(t, t);
        SisApp.Companion.setSavedToken(t);
        SisApp.Companion.getUserInfoService().setFirstProfileDetail(new com.dormetro.android.data.UserProfileDetail("mina")).blockingFirst();
        com.dormetro.android.utils.AppPref.instance.setProfileRegistered(true);
        // setup() runs the activity through create, start and resume.
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.idle();
        // Drops any screen started by the launch itself, so the first opened() call in a test
        // reads the screen that its own tap starts.
        shadowOf(m).getNextStartedActivity();
        return m;
    }

    /** Writes a post through the app's own call. */
    private static long post(String title, String code) {
        // The contents are the title plus an exclamation mark, and the category's code and name
        // are both the given code. The id the server gives the new post is returned so tests can
        // check which post a screen opens.
        Board b = new Board();
        b.setTitle(title);
        b.setContents(title + "!");
        b.setCategoryData(new FeedCategory(code, code, false, false));
        return SisApp.Companion.getBoardService().write(b).blockingFirst().getBoard().getId();
    }

    /** Pulls the feed down, as a user refreshes it. */
    private static void refresh(Activity screen, int swipeId) throws Exception {
        // For the feed's swipe id the refresh listener is the first page of the main pager. For
        // any other id the screen itself must implement the listener, or the cast fails.
        SwipeRefreshLayout swipe = screen.findViewById(swipeId);
        ((SwipeRefreshLayout.OnRefreshListener) (swipeId == R.id.feed_swipe_layout
                ? ((MainActivity) screen).pagerAdapter.getItem(0) : screen)).onRefresh();
        TestApp.idle();
        // The feed holds back the end of a reload for up to 600 ms. Waiting 700 ms and idling
        // again lets that delayed step run.
        Thread.sleep(700);
        TestApp.idle();
    }

    /** Taps the row or button showing the text. */
    private static boolean tap(View root, String text) {
        // An invisible view hides its whole subtree, so the search stops here without looking at
        // its children.
        if (root.getVisibility() != View.VISIBLE) return false;
        // Only an exact match of the whole displayed text counts. On a match the walk climbs from
        // the text view to the first ancestor that has a click listener, such as a list row, and
        // clicks it.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            for (View v = root; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                // performClick returns true when a listener ran. A matching text with no clickable
                // ancestor returns false, and the search goes on among later views.
                if (v.hasOnClickListeners()) return v.performClick();
            }
        }
        // The search is depth-first in child order, and the first view that clicks ends it, so
        // with duplicate texts the earliest one in the tree wins.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (tap(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static void tap(Activity a, String text) throws Exception {
        // The text doubles as the failure message, so a missing row names itself. Idling
        // afterwards runs the work the click posted.
        assertTrue(text, tap(a.getWindow().getDecorView(), text));
        TestApp.idle();
    }

    /** The screen the activity started last, built as Android would. */
    private static Activity opened(Activity from, Class<? extends Activity> expected) throws Exception {
        // Takes the next intent from Robolectric's record of started activities and removes it
        // from that record.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // The screen is built from that same intent, so its extras are exactly what the tap sent.
        Activity a = TestApp.open(expected, next);
        TestApp.idle();
        return a;
    }

    /** Picks the row of a list sheet shown under the tag. */
    private static void pick(FragmentActivity a, String tag, int position) throws Exception {
        // The sheet is found by its fragment tag, so it must already be shown. The row view comes
        // from the adapter, and the position itself is passed as the row id.
        ListView list = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getView().findViewById(R.id.list_dialog_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        TestApp.idle();
    }

    @Test
    public void feedShowsPostsTodaysMeetsAndCategories() throws Exception {
        MainActivity main = main();
        // Seeds a diary post and a coffee meet for today through the services, then refreshes so
        // the feed fetches both.
        long id = post("First walk in the park", "DIARY");
        Meet meet = new Meet();
        meet.setCategory(MeetCategory.COFFEE);
        meet.setTime(MeetTime.TODAY);
        meet.setPlace("Cafe");
        meet.setContents("Coffee after work?");
        SisApp.Companion.getMeetService().write(meet).blockingFirst();
        refresh(main, R.id.feed_swipe_layout);

        // The feed must show the three category labels, the post title and the meet's line, which
        // is built as time text / place / category name.
        List<String> feed = TestApp.visibleTexts(main);
        assertTrue(feed.toString(), feed.containsAll(List.of("Hot", "Meet", "Diary", "First walk in the park",
                MeetTime.TODAY.getText() + " / Cafe / " + MeetCategory.COFFEE.getCategoryName())));
        tap(main, "First walk in the park");
        // The viewer gets the post id as a long extra. The default of -1 makes a missing extra
        // fail the match.
        assertEquals(id, opened(main, BoardViewActivity.class).getIntent().getLongExtra("extra_view_idx", -1));
    }

    @Test
    public void feedWithOnePostAndNoTodaysMeetListsIt() throws Exception {
        MainActivity main = main();
        post("A lone post", "DIARY");
        refresh(main, R.id.feed_swipe_layout);
        assertTrue(TestApp.visibleTexts(main).contains("A lone post"));
    }

    @Test
    public void categoryAndHotListsShowTheirPosts() throws Exception {
        MainActivity main = main();
        long liked = post("Diary of a day", "DIARY");
        post("Group hike", "GROUP");
        // Recommending the diary post puts it in the Hot list. The group post is never
        // recommended, so it must stay out of Hot.
        SisApp.Companion.getBoardService().activity(BoardItemType.BOARD, liked, BoardActivityType.RECOMMEND, null, null).blockingFirst();
        refresh(main, R.id.feed_swipe_layout);

        // Both labels open the same category screen, and the tapped label decides the list: Group
        // shows only the group post.
        tap(main, "Group");
        List<String> group = TestApp.visibleTexts(opened(main, BoardCategoryActivity.class));
        assertTrue(group.contains("Group hike"));
        assertFalse(group.contains("Diary of a day"));
        tap(main, "Hot");
        List<String> hot = TestApp.visibleTexts(opened(main, BoardCategoryActivity.class));
        assertTrue(hot.contains("Diary of a day"));
        assertFalse(hot.contains("Group hike"));
    }

    @Test
    public void meetListOpensTheMeet() throws Exception {
        MainActivity main = main();
        Meet meet = new Meet();
        // values()[1] takes the second declared category, so the test follows whatever that
        // constant is.
        meet.setCategory(MeetCategory.values()[1]);
        meet.setTime(MeetTime.TOMORROW);
        meet.setPlace("Station");
        meet.setContents("Walk by the river");
        SisApp.Companion.getMeetService().write(meet).blockingFirst();
        refresh(main, R.id.feed_swipe_layout);

        tap(main, "Meet");
        Activity list = opened(main, MeetCategoryActivity.class);
        // The list row is found by the same time / place / category text that the feed uses.
        String title = MeetTime.TOMORROW.getText() + " / Station / " + MeetCategory.values()[1].getCategoryName();
        tap(list, title);
        Activity page = opened(list, MeetViewActivity.class);
        assertTrue(TestApp.visibleTexts(page).containsAll(List.of(title, "Walk by the river")));
    }

    @Test
    public void writesAMeetAndItsChecksStopBadInput() throws Exception {
        MainActivity main = main();
        refresh(main, R.id.feed_swipe_layout);
        tap(main, "Meet");
        MeetCategoryActivity list = (MeetCategoryActivity) opened(main, MeetCategoryActivity.class);
        list.findViewById(R.id.fab_add).performClick();
        MeetAddActivity add = (MeetAddActivity) opened(list, MeetAddActivity.class);

        // Submitting the empty form shows the message of the first check.
        add.findViewById(R.id.button_meetadd_submit).performClick();
        assertEquals(add.getString(R.string.ma_msg_0), ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.tvWhen).performClick();
        TestApp.idle();
        // The when-sheet's rows are picked by the enum's ordinal, so they must be listed in
        // declaration order.
        pick(add, "whenDialog", MeetTime.NOW.ordinal());
        EditText place = add.findViewById(R.id.etWhere);
        place.setText("Riverside park gate");
        // The place field keeps at most eight characters, so the 19-character text is cut to
        // eight.
        assertEquals(8, place.getText().length());
        add.findViewById(R.id.button_meetadd_submit).performClick();
        // With the time and place set but no contents, this check's message is shown, and the
        // contents are filled in next.
        assertEquals(add.getString(R.string.ma_msg_2), ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.etContents)).setText("Anyone up for a chat?");
        add.findViewById(R.id.button_meetadd_submit).performClick();
        TestApp.idle();

        // A valid meet finishes the add screen.
        assertTrue(add.isFinishing());
        // Back on the list, the next screen started is the new meet's page, which shows the
        // contents just written.
        TestApp.back(list, add);
        Activity page = opened(list, MeetViewActivity.class);
        assertTrue(TestApp.visibleTexts(page).contains("Anyone up for a chat?"));
    }

    @Test
    public void noticePopupsShowInTurnAndTodaysStaysClosed() throws Exception {
        byte[] picture = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="); // a 1x1 PNG
        // Both popups are posted before sign-in, so they exist when the main screen first loads.
        // The one posted first is shown first.
        server.postPopup("TODAY", "NONE", "", picture);
        server.postPopup("ONCE", "NONE", "", picture);
        MainActivity main = main();
        DialogFragment first = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialogNoti");
        CheckBox today = first.getView().findViewById(R.id.cbPopupClose);
        // The first popup offers a close-for-today box, and checking it before confirming keeps
        // that popup from showing again today.
        assertEquals(main.getString(R.string.popupCloseToday), today.getText().toString());
        today.setChecked(true);
        first.getView().findViewById(R.id.btnPopupConfirm).performClick();
        TestApp.idle();
        // Confirming the first popup shows the second under the same tag, and this once-only popup
        // hides the close-for-today box.
        DialogFragment second = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialogNoti");
        assertEquals(View.GONE, second.getView().findViewById(R.id.cbPopupClose).getVisibility());
        second.getView().findViewById(R.id.btnPopupConfirm).performClick();
        TestApp.idle();

        // A fresh main screen shows no popup, because the first was closed for today and the
        // second is shown only once.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.idle();
        assertEquals(null, again.getSupportFragmentManager().findFragmentByTag("dialogNoti"));
    }

    @Test
    public void noticeCentreListsNoticesAndOpensThePostOfAnActivity() throws Exception {
        // The notice is posted before sign-in. Recommending the user's own post creates the
        // activity entry that is checked later.
        server.postNotice("Maintenance tonight", "The service pauses at 2 am.", "NONE");
        MainActivity main = main();
        long id = post("My first post", "DIARY");
        SisApp.Companion.getBoardService().activity(BoardItemType.BOARD, id, BoardActivityType.RECOMMEND, null, null).blockingFirst();

        // The toolbar's home item opens the notice centre.
        shadowOf(main).clickMenuItem(android.R.id.home);
        NoticeActivity centre = (NoticeActivity) opened(main, NoticeActivity.class);
        assertTrue(TestApp.visibleTexts(centre).containsAll(List.of("Maintenance tonight", "The service pauses at 2 am.")));
        ((androidx.viewpager.widget.ViewPager) centre.findViewById(R.id.vpTab)).setCurrentItem(1);
        // Page 1 of the notice pager, selected just above, holds the activity list, and idling
        // lets it load before the row is tapped.
        TestApp.idle();
        tap(centre, "Someone liked your post.");
        assertEquals(id, opened(centre, BoardViewActivity.class).getIntent().getLongExtra("extra_view_idx", -1));
    }

    @Test
    public void feedBannerOpensItsPageAndTheTapIsLogged() throws Exception {
        // postBanner returns the banner's key. After the tap, the server's event log must hold
        // exactly one event with that key and category HOME.
        String key = server.postBanner("INLINK", "https://events.example/spring");
        MainActivity main = main();
        refresh(main, R.id.feed_swipe_layout);

        // The banner image is looked up inside the feed's recycler, so the banner tapped is the
        // feed's own.
        main.findViewById(R.id.feed_recycler_view).findViewById(R.id.bannerImage).performClick();
        TestApp.idle();
        assertEquals("https://events.example/spring", opened(main, com.dormetro.android.ui.common.WebActivity.class).getIntent().getStringExtra("extra_url"));
        assertEquals(List.of(java.util.Map.of("key", key, "category", "HOME")), server.bannerEvents());
    }

    @Test
    public void placeTabLoadsThePartnerPage() throws Exception {
        MainActivity main = main();
        main.findViewById(R.id.tab_place).performClick();
        TestApp.idle();
        // The place tab is the main pager's third page. The test checks its web view's last loaded
        // URL, its JavaScript setting and the suffix of its user agent.
        android.webkit.WebView web = main.pagerAdapter.getItem(2).getView().findViewById(R.id.webview);
        ShadowWebView page = shadowOf(web);
        assertEquals("https://listings.example", page.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getUserAgentString().endsWith("SisApp/1.8.10"));
    }

    @Test
    public void closingMainWhileItsListsFinishLoadingDoesNotCrash() throws Exception {
        // the feed's and the nearby people's delayed load endings do nothing once the main screen is gone
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.5663);
        here.setLongitude(126.9779);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        MainActivity main = (MainActivity) TestApp.logIn(server, "mina@mail.test", "secret123", "1234");
        TestApp.idleFor(1000); // the first load ends while the screen shows
        refresh(main, R.id.feed_swipe_layout); // the reloaded feed answers; its end is held up to 600 ms
        TestApp.click(main, R.id.tab_people); // the nearby people answer; the reply is held up to 1200 ms
        // The short sleep and idle let both held replies begin their wait while the screen is
        // still showing.
        Thread.sleep(300);
        TestApp.idle();
        // Closing now leaves both delayed endings pending. Idling for 1500 ms, longer than the
        // longest hold of 1200 ms, lets them run after the screen is gone, and the test passes if
        // none throws.
        TestApp.close(main);
        TestApp.idleFor(1500);
    }
}
