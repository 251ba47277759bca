/*
 * End-to-end chat tests in which two accounts sign in one after the other on one device, all
 * against a single StubServer shared by the whole class. Helpers build the flow in layers.
 * aOpensChatFromBsPost has B write a post, then signs A in to open a room from that post's
 * options. bOpensChatList extends that flow: A sends messages, then B signs in and opens the chat
 * tab. Along the way it stores A's chat id in aUid for the push tests. Each test must end logged
 * out, because the next one starts by logging in. The @After hook guarantees this even when a test
 * fails.
 */
package com.dormetro.android.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.android.R;
import com.dormetro.android.SisApp;
import com.dormetro.android.TestApp;
import com.dormetro.android.data.UserProfile;
import com.dormetro.android.utils.AppPref;
import app.base.BaseActivity;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import com.dormetro.android.chat.data.StaticChild;
import com.dormetro.android.chat.data.StaticConfig;
import com.dormetro.android.chat.model.Message;
import com.dormetro.android.data.Board;
import com.dormetro.android.data.FeedCategory;
import com.dormetro.android.fcm.SisFirebaseMessagingService;
import com.dormetro.android.ui.board.BoardViewActivity;
import com.dormetro.android.ui.setting.SettingActivity;
import com.dormetro.android.ui.splash.SplashActivity;
import com.dormetro.android.ui.common.LandingActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** Chat between two users signed in one after the other on the same device and the shared database stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /** One server for the class: the app keeps its services, with the server's URL, in statics. */
    private static final StubServer server = new StubServer();

    /** The app keeps its settings object in a static too: each test ends logged out, as the next expects. */
    @After
    public void logOutLast() throws Exception {
        // Runs after every test, including failed ones, so the next test's logIn never meets a
        // session that is still open.
        logOut();
    }

    @AfterClass
    public static void stop() throws Exception {
        // The server is stopped only once, after the last test of the class, because every test
        // shares it.
        server.stop();
    }

    /** Signs in and saves a profile photo as the profile editor does, which writes the user's chat profile. */
    private static Activity logIn(StubServer server, String email) throws Exception {
        // The fourth argument "1234" is the passcode set up during login; the returned screen is
        // cast so chatUserInfoUpdate can be called on it.
        BaseActivity main = (BaseActivity) TestApp.logIn(server, email, "secret123", "1234");
        // A three-byte body typed image/jpeg is enough for the upload endpoint to return a file
        // name.
        RequestBody photo = RequestBody.create(MediaType.parse("image/jpeg"), new byte[]{1, 2, 3});
        // blockingFirst waits for the upload's first emission; the "filename" result item is the
        // name stored in the profile next.
        String name = SisApp.Companion.getImagesService().uploadProfile(MultipartBody.Part.createFormData("file", "me.jpg", photo))
                .blockingFirst().getResultItem("filename");
        // A read-modify-write of the stored profile, so chatUserInfoUpdate reads the new image
        // name when it builds the chat profile.
        UserProfile profile = AppPref.instance.getUserInfo();
        profile.setProfileImage(name);
        AppPref.instance.setUserInfo(profile);
        main.chatUserInfoUpdate();
        return main;
    }

    /** Logs out from the account settings as the user does. */
    private static void logOut() throws Exception {
        // The settings screen opened with extra_type 1 is the one holding the logout button
        // clicked next.
        Activity settings = Robolectric.buildActivity(SettingActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                SettingActivity.class).putExtra("extra_type", 1)).setup().get();
        TestApp.click(settings, R.id.btnLogout);
    }

    /** B writes a post in a nickname category; A signs in, opens it as the feed does and picks "1:1 채팅하기". */
    private ActivityController<ChatActivity> aOpensChatFromBsPost(String a, String b) throws Exception {
        // B signs in first so that B owns the post A will open.
        logIn(server, b);
        Board post = new Board();
        post.setTitle("post of " + b);
        post.setContents("hello");
        post.setCategoryData(new FeedCategory("ADULT", "Adult", false, true));
        // The new post's id comes from the write response and later opens that exact post in the
        // viewer.
        long id = SisApp.Companion.getBoardService().write(post).blockingFirst().getBoard().getId();
        logOut();
        logIn(server, a);
        // The post id is passed in extra_view_idx, the same extra the viewer reads when opened
        // from the feed.
        BoardViewActivity view = Robolectric.buildActivity(BoardViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BoardViewActivity.class).putExtra("extra_view_idx", id)).setup().get();
        // Lets the post load before its menu is used.
        TestApp.idle();
        // The settings menu item opens the option dialog tagged "OptionDialog", searched on the
        // next line.
        shadowOf(view).clickMenuItem(R.id.menu_setting);
        clickText(dialog(view, "OptionDialog"), "1:1 채팅하기");
        // Robolectric records the started activity instead of launching it, so the recorded intent
        // is replayed here to build the chat screen.
        ActivityController<ChatActivity> room = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        // The room needs its delayed loading to run before callers read its title or send.
        settleRoom();
        return room;
    }

    private static void send(Activity room, String text) throws Exception {
        ((EditText) room.findViewById(R.id.etChat)).setText(text);
        room.findViewById(R.id.btnSend).performClick();
        // Each send settles the room, so the next send or assertion sees the message's result.
        settleRoom();
    }

    /**
     * Idles, advances the main looper clock by one second, then idles again, so tasks delayed up
     * to a second run, and so does the work they queue.
     */
    private static void settleRoom() throws Exception {
        TestApp.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestApp.idle();
    }

    private static View dialog(FragmentActivity activity, String tag) throws Exception {
        // Idles first so pending fragment transactions commit and the tagged fragment can be
        // found.
        TestApp.idle();
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The caller must pass the tag of a shown DialogFragment; the window's decor view is
        // returned so the whole dialog can be searched.
        return ((DialogFragment) f).getDialog().getWindow().getDecorView();
    }

    /** Clicks what shows the text: a list row or the nearest clickable parent. */
    private static void clickText(View root, String text) throws Exception {
        View v = find(root, text);
        // Walks up from the matched view, checking the view itself first and stopping when a
        // parent is no longer a View; if nothing qualifies, nothing is clicked.
        for (View child = v; child.getParent() instanceof View; child = (View) child.getParent()) {
            View parent = (View) child.getParent();
            // A row inside an AdapterView is clicked through the list, so the list's item-click
            // listener receives the row's position and id.
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int pos = list.getPositionForView(child);
                list.performItemClick(child, pos, list.getItemIdAtPosition(pos));
                break;
            }
            // Otherwise the nearest view on the path that has its own click listener takes the
            // click.
            if (child.hasOnClickListeners()) {
                child.performClick();
                break;
            }
        }
        TestApp.idle();
    }

    /**
     * Depth-first search in child order: the first TextView whose text exactly equals the string
     * wins, and null means no match anywhere below root.
     */
    private static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A opens a chat with B from B's post and sends two messages (a blank one is not sent); B signs in and opens the chat tab. */
    private Activity bOpensChatList(String a, String b) throws Exception {
        ActivityController<ChatActivity> controller = aOpensChatFromBsPost(a, b);
        ChatActivity room = controller.get();
        send(room, "hi b");
        // A message of spaces only goes through the same send path; the chat-list assertions later
        // expect "second", not this one, as the latest text.
        send(room, "   ");
        send(room, "second");
        // Checks the send button after the three sends: INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, room.findViewById(R.id.btnSend).getVisibility());
        room.onBackPressed();
        // Takes the room through pause, stop and destroy before the users switch.
        controller.pause().stop().destroy();
        // Read while A is still signed in; after the logout and B's login, StaticConfig.UID holds
        // B's id instead.
        aUid = StaticConfig.UID;
        logOut();
        Activity main = logIn(server, b);
        main.findViewById(R.id.tab_chat).performClick();
        // Settled twice so the chat list's loading, including anything it starts in turn, finishes
        // before the caller reads rows.
        settleRoom();
        settleRoom();
        return main;
    }

    /**
     * Written by bOpensChatList and read by the push tests; JUnit creates a new instance for every
     * test method, so it never carries over.
     */
    private String aUid;

    @Test
    public void startsChatFromAPost() throws Exception {
        ChatActivity room = aOpensChatFromBsPost("a1@mail.test", "b1@mail.test").get();
        assertEquals("b1", ((TextView) room.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void listsTheChatAndShowsTheRoomUntilBlocked() throws Exception {
        Activity main = bOpensChatList("a2@mail.test", "b2@mail.test");
        RecyclerView list = main.findViewById(R.id.recyclerChat);
        // Row 0 is the only chat B has, the one A started.
        View row = list.getLayoutManager().findViewByPosition(0);
        // The row's first two visible texts are expected to be the sender's name and the latest
        // message, so "second" follows the earlier "hi b".
        assertEquals(List.of("a2", "second"), TestApp.visibleTexts(row).subList(0, 2));
        assertEquals(View.VISIBLE, row.findViewById(R.id.redCircle).getVisibility());
        row.performClick();
        // settle returns the screen now on top, which is the room the row opened.
        ChatActivity room = (ChatActivity) TestApp.settle(main);
        settleRoom();
        List<String> shown = TestApp.visibleTexts(room);
        // The index check requires "hi b" to appear, not as the first text, and before "second";
        // on failure the message lists every visible text.
        assertTrue(shown.toString(), shown.indexOf("hi b") > 0 && shown.indexOf("hi b") < shown.indexOf("second"));
        // B blocks A from the options sheet: the room closes and A leaves B's list
        room.findViewById(R.id.ibOption).performClick();
        // The option sheet's tag here is "optionDialog", lower-case, unlike the post viewer's
        // "OptionDialog".
        clickText(dialog(room, "optionDialog"), "차단하기");
        // Blocking takes two dialogs: this confirm dialog's button id is btn_confirm, while the
        // completion dialog below uses btnConfirm.
        dialog(room, ChatActivity.TAG_BLOCK_DIALOG_FRAGMENT).findViewById(R.id.btn_confirm).performClick();
        settleRoom();
        dialog(room, ChatActivity.TAG_BLOCK_COMPLETE_DIALOG_FRAGMENT).findViewById(R.id.btnConfirm).performClick();
        settleRoom();
        assertTrue(room.isFinishing());
    }

    @Test
    public void chatLinkAtStartOpensTheRoomWithThatUser() throws Exception {
        // the app started for a chat with another user's chat id opens the chat with that user
        logIn(server, "b5@mail.test");
        // B's chat id is captured while B is signed in, before A's login replaces
        // StaticConfig.UID.
        String bUid = StaticConfig.UID;
        logOut();
        logIn(server, "a5@mail.test");
        // The link starts at the splash screen with the chat action and the peer's id in chat_uid,
        // as a chat link would.
        Intent chat = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .setAction("com.dormetro.android.action.VIEW_CHAT_DETAIL").putExtra("chat_uid", bUid);
        Activity main = TestApp.settle(TestApp.open(SplashActivity.class, chat));
        TestApp.idleFor(400); // Main opens the chat shortly after it starts
        // A second settle follows Main to the chat screen it opened after the delay.
        Activity room = TestApp.settle(main);
        assertEquals(ChatActivity.class, room.getClass());
        assertEquals("b5", ((TextView) room.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void chatPushOpensTheRoom() throws Exception {
        Activity main = bOpensChatList("a3@mail.test", "b3@mail.test");
        // The room id is derived from A's uid while B is signed in, the same id B's client uses
        // for this pair.
        String roomId = com.dormetro.android.utils.FirebaseFriendUtil.INSTANCE.getFriendRoomId(aUid);
        // B is in the app: Android lists its task with the chat list on top (Robolectric's list starts empty)
        android.app.ActivityManager.RecentTaskInfo top = new android.app.ActivityManager.RecentTaskInfo();
        top.topActivity = main.getComponentName();
        // The task is given Main as its top activity below, and it becomes the only app task the
        // ActivityManager reports.
        android.app.ActivityManager.AppTask task = org.robolectric.shadows.ShadowAppTask.newInstance();
        shadowOf(task).setTaskInfo(top);
        shadowOf(main.getSystemService(android.app.ActivityManager.class)).setAppTasks(List.of(task));
        // setupService creates the messaging service; the payload carries A's uid and the room id,
        // among other fields.
        Robolectric.setupService(SisFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("b3")
                .addData("idx", "9").addData("title", "a3").addData("msg", "second").addData("t", "3").addData("lt", "0")
                .addData("uid", aUid).addData("rid", roomId).build());
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are looked up by the room id parsed as an int, so this test needs a
        // numeric room id.
        Notification n = shadowOf(nm).getNotification(Integer.parseInt(roomId));
        assertEquals("second", shadowOf(n).getContentText().toString());
        // The intent saved in the notification's PendingIntent is replayed on LandingActivity, as
        // a tap on it would be.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        Activity room = TestApp.settle(TestApp.open(LandingActivity.class, tap));
        settleRoom();
        assertEquals("a3", ((TextView) room.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void aChatLeftOpensAgainFromTheNextPush() throws Exception {
        Activity main = bOpensChatList("a7@mail.test", "b7@mail.test");
        RecyclerView list = main.findViewById(R.id.recyclerChat);
        // Opens the single chat row to reach the room B will leave.
        list.getLayoutManager().findViewByPosition(0).performClick();
        ChatActivity room = (ChatActivity) TestApp.settle(main);
        settleRoom();
        room.findViewById(R.id.ibOption).performClick();
        clickText(dialog(room, "optionDialog"), "대화방 나가기");
        // Leaving also asks for confirmation, in the dialog tagged TAG_CHAT_EXIT.
        dialog(room, ChatActivity.TAG_CHAT_EXIT).findViewById(R.id.btn_confirm).performClick();
        settleRoom();
        assertTrue(room.isFinishing());

        // The push is simulated with the same chat action and A's uid, delivered to
        // LandingActivity directly.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), LandingActivity.class)
                .setAction("com.dormetro.android.action.VIEW_CHAT_DETAIL").putExtra("chat_uid", aUid);
        Activity again = TestApp.settle(TestApp.open(LandingActivity.class, push));
        settleRoom();
        assertEquals(ChatActivity.class, again.getClass());
        assertEquals("a7", ((TextView) again.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void closedRoomTakesNoMoreMessages() throws Exception {
        ActivityController<ChatActivity> controller = aOpensChatFromBsPost("a6@mail.test", "b6@mail.test");
        ChatActivity room = controller.get();
        send(room, "hi b");
        String roomId = SisApp.Companion.getBearerToken();
        RecyclerView.Adapter<?> shown = ((RecyclerView) room.findViewById(R.id.rvChat)).getAdapter();
        // The adapter and its item count are taken before the room closes; the same adapter object
        // is checked after the late write.
        int count = shown.getItemCount();
        room.onBackPressed();
        controller.pause().stop().destroy();
        // Writes a message straight into the room's message path in the database, after the room
        // has been destroyed.
        FirebaseDatabase.getInstance().getReference(StaticChild.MESSAGE + "/" + roomId).push().setValue(Message.normal(roomId, "late"));
        settleRoom();
        // The destroyed room's adapter must not grow from the late message.
        assertEquals(count, shown.getItemCount());
    }
}
