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
import com.dormetro.android.chat.data.StaticChild;
import com.dormetro.android.chat.data.StaticConfig;
import com.dormetro.android.data.Board;
import com.dormetro.android.data.FeedCategory;
import com.dormetro.android.fcm.SisFirebaseMessagingService;
import com.dormetro.android.ui.board.BoardViewActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Chat between two users signed in one after the other on the same device and the shared database stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private final StubServer server = new StubServer();

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /** B writes a post in a nickname category; A signs in, opens it as the feed does and picks "1:1 채팅하기". */
    private ChatActivity aOpensChatFromBsPost(String a, String b) throws Exception {
        TestApp.logIn(server, b, "secret123", "1234");
        Board post = new Board();
        post.setTitle("post of " + b);
        post.setContents("hello");
        post.setCategoryData(new FeedCategory("ADULT", "Adult", false, true));
        long id = SisApp.Companion.getBoardService().write(post).blockingFirst().getBoard().getId();
        TestApp.logIn(server, a, "secret123", "1234");
        BoardViewActivity view = Robolectric.buildActivity(BoardViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BoardViewActivity.class).putExtra("extra_view_idx", id)).setup().get();
        TestApp.idle();
        shadowOf(view).clickMenuItem(R.id.menu_setting);
        clickText(dialog(view, "OptionDialog"), "1:1 채팅하기");
        return (ChatActivity) TestApp.settle(view);
    }

    private static void send(Activity room, String text) throws Exception {
        ((EditText) room.findViewById(R.id.etChat)).setText(text);
        room.findViewById(R.id.btnSend).performClick();
        settleRoom();
    }

    private static void settleRoom() throws Exception {
        TestApp.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestApp.idle();
    }

    private static View dialog(FragmentActivity activity, String tag) throws Exception {
        TestApp.idle();
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return ((DialogFragment) f).getDialog().getWindow().getDecorView();
    }

    /** Clicks what shows the text: a list row or the nearest clickable parent. */
    private static void clickText(View root, String text) throws Exception {
        View v = find(root, text);
        for (View child = v; child.getParent() instanceof View; child = (View) child.getParent()) {
            View parent = (View) child.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int pos = list.getPositionForView(child);
                list.performItemClick(child, pos, list.getItemIdAtPosition(pos));
                break;
            }
            if (child.hasOnClickListeners()) {
                child.performClick();
                break;
            }
        }
        TestApp.idle();
    }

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

    @Test
    public void startsChatFromAPost() throws Exception {
        ChatActivity room = aOpensChatFromBsPost("a1@mail.test", "b1@mail.test");
        assertTrue(TestApp.visibleTexts(room.getWindow().getDecorView()).toString(), false);
    }
}
