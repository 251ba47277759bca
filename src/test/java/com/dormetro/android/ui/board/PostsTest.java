/*
 * Drives the board screens end to end under Robolectric against one stub server, signing in
 * through TestApp and acting on real views. Each test makes its own posts with write, which goes
 * from Main into a category, fills the add screen and returns the new post's screen. The click,
 * menu, tap and comment helpers then drive that screen. Before any lookup, texts moves the main
 * looper forward twice by a second so that delayed loads have drawn. After each test logOut ends
 * the session, and the static server keeps running until stop after the last test.
 */
package com.dormetro.android.ui.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.android.R;
import com.dormetro.android.SisApp;
import com.dormetro.android.TestApp;
import com.dormetro.android.data.Board;
import com.dormetro.android.ui.feed.search.SearchActivity;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Posts: writing, reading, comments, replies, search, my posts and bookmarks, as a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class PostsTest {
    /** One server for the class: the app keeps its services (and their server address) across tests. */
    private static final StubServer server = new StubServer();

    /**
     * Signing out after every test means the next test's logIn does not begin with a session left
     * over; the shared server itself is not reset here.
     */
    @After
    public void logOut() {
        SisApp.Companion.logout();
    }

    /**
     * Runs once after all tests, because every test in the class uses the same static server.
     */
    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void writtenPostShowsInItsCategoryOpensAndEdits() throws Exception {
        Activity main = logIn("mina@mail.test");
        Activity view = write(main, "Group", "Picnic plans", "Bring strawberries");
        // The new title is checked on TestApp.under, the screen beneath the opened post, as well
        // as on the post screen itself.
        assertTrue(texts(TestApp.under).contains("Picnic plans"));
        assertTrue(texts(view).containsAll(List.of("Group", "Picnic plans", "Bring strawberries")));

        // The author's settings menu opens the dialog tagged MyOptionDialog, and its 수정하기 entry
        // leads to the edit screen that settle returns.
        menu(view, R.id.menu_setting);
        tap(view, "MyOptionDialog", "수정하기");
        Activity edit = TestApp.settle(view);
        ((EditText) edit.findViewById(R.id.etBoardTitle)).setText("Picnic on Sunday");
        // Submitting the edit must bring back a screen that shows the changed title.
        TestApp.click(edit, R.id.btnBoardSubmit);
        assertTrue(texts(TestApp.settle(edit)).contains("Picnic on Sunday"));
    }

    @Test
    public void anotherUsersPostIsLikedAndReportedNotDeleted() throws Exception {
        // Another account writes the post and then logs out, so the second login sees the post as
        // someone else's.
        write(logIn("bora@mail.test"), "Group", "Lost umbrella", "A blue one");
        SisApp.Companion.logout();
        Activity main = logIn("mina@mail.test");
        BoardViewActivity view = (BoardViewActivity) click(main, "Lost umbrella");
        assertTrue(texts(view).contains("A blue one"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.ad_image_view).getVisibility()); // no ad fill: the code's own banner

        TestApp.click(view, R.id.btn_like);
        // The post is new and has no likes, so one tap must move the shown count from 0 to 1.
        assertEquals("1", ((TextView) view.findViewById(R.id.object_recommend)).getText().toString());
        menu(view, R.id.menu_setting);
        // For a post the viewer did not write, the menu opens OptionDialog, which must not hold
        // 삭제하기; find returns null when no shown text matches.
        assertNull(find(sheet(view, "OptionDialog"), "삭제하기"));
        tap(view, "OptionDialog", "신고하기");
        // Reporting is checked only by the reportDialog fragment being added, not by anything it
        // shows.
        assertTrue(view.getSupportFragmentManager().findFragmentByTag("reportDialog").isAdded());
    }

    @Test
    public void commentShowsUnderThePostAndEdits() throws Exception {
        BoardViewActivity view = (BoardViewActivity) write(logIn("mina@mail.test"), "Group", "Board games", "Friday night");
        // A comment of spaces only is tried first.
        comment(view, R.id.etComment, R.id.btn_send, "   ");
        assertFalse(texts(view).contains("댓글 1")); // blank text is not sent
        comment(view, R.id.etComment, R.id.btn_send, "I bring chess");
        // 댓글 1 is the comment counter the post shows once it has a single comment.
        assertTrue(texts(view).containsAll(List.of("댓글 1", "I bring chess")));

        // btnTag opens the options for that comment; the dialog is MyOptionDialog because the
        // signed-in user wrote the comment.
        TestApp.click(view, R.id.btnTag);
        tap(view, "MyOptionDialog", "수정하기");
        // Editing uses its own field and button, etCommentModify and btn_update, not the ones used
        // for posting.
        comment(view, R.id.etCommentModify, R.id.btn_update, "I bring go");
        assertTrue(texts(view).contains("I bring go"));
        TestApp.click(view, R.id.btnTag);
        tap(view, "MyOptionDialog", "삭제하기");
        // Deleting waits for 확인 in the dialog tagged alert before the comment is gone.
        tap(view, "alert", "확인");
        assertFalse(texts(view).contains("I bring go"));
    }

    @Test
    public void replyShowsInTheThread() throws Exception {
        BoardViewActivity view = (BoardViewActivity) write(logIn("mina@mail.test"), "Group", "Hiking", "Saturday 9am");
        comment(view, R.id.etComment, R.id.btn_send, "Which trail?");
        // Tapping a comment opens its thread screen, where replies are sent with tvSend instead of
        // btn_send.
        Activity thread = click(view, "Which trail?");
        assertTrue(thread instanceof CommentViewActivity);
        comment(thread, R.id.etComment, R.id.tvSend, "The river one");
        assertTrue(texts(thread).containsAll(List.of("Which trail?", "The river one")));
    }

    @Test
    public void searchFindsThePostByAWord() throws Exception {
        Activity main = logIn("mina@mail.test");
        write(main, "Group", "Cooking club", "We make dumplings");
        menu(main, R.id.search);
        Activity search = TestApp.settle(main);
        assertTrue(search instanceof SearchActivity);
        EditText field = search.findViewById(R.id.etSearch);
        // With the field still empty, a search must only toast the hint string.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(search.getString(R.string.feed_search_hint), ShadowToast.getTextOfLatestToast());
        field.setText("dumplings");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // idle lets the search request finish before click reads the results.
        TestApp.idle();
        assertTrue(click(search, "Cooking club") instanceof BoardViewActivity);
    }

    @Test
    public void myPostsAndCommentsList() throws Exception {
        Activity main = logIn("mina@mail.test");
        // write returns the post screen, so the comment goes on the new post while main stays
        // below it.
        comment(write(main, "Group", "Book swap", "Sunday"), R.id.etComment, R.id.btn_send, "I have two novels");
        // The 내가 쓴 글/댓글 entry on Main opens a list that shows posts first, and its 댓글 tab switches
        // it to comments.
        Activity mine = click(main, "내가 쓴 글/댓글");
        assertTrue(texts(mine).contains("Book swap"));
        mine = click(mine, "댓글");
        assertTrue(texts(mine).contains("I have two novels"));
    }

    @Test
    public void bookmarkSetShowsInBookmarksAndClears() throws Exception {
        Activity main = logIn("mina@mail.test");
        Activity view = write(main, "Group", "Garden day", "Bring gloves");
        // The same menu item toggles the bookmark: the first press shows the register toast and
        // the second press shows the unregister toast.
        menu(view, R.id.menu_bookmark);
        assertEquals(view.getString(R.string.toast_register_bookmark), ShadowToast.getTextOfLatestToast());
        // Bookmarks are opened again from main after each change, so the second visit must no
        // longer list the post.
        Activity bookmarks = click(main, "북마크");
        assertTrue(texts(bookmarks).contains("Garden day"));
        view = click(bookmarks, "Garden day");
        menu(view, R.id.menu_bookmark);
        assertEquals(view.getString(R.string.toast_unregister_bookmark), ShadowToast.getTextOfLatestToast());
        bookmarks = click(main, "북마크");
        assertFalse(texts(bookmarks).contains("Garden day"));
    }

    @Test
    public void searchKeepsResultsWhenThePageAfterTheLastIsEmpty() throws Exception {
        // matches filling exactly two pages stay shown when scrolling past the end brings an empty page
        Activity main = logIn("sora@mail.test");
        // Forty posts are written straight through the board service, with blockingFirst waiting
        // on each one. This skips the UI and gives exactly two full pages of matches.
        for (int i = 0; i < 40; i++) {
            Board post = new Board();
            post.setTitle("Lantern walk " + i);
            post.setContents("Meet at the lantern gate");
            SisApp.Companion.getBoardService().write(post).blockingFirst();
        }
        menu(main, R.id.search);
        Activity search = TestApp.settle(main);
        EditText field = search.findViewById(R.id.etSearch);
        field.setText("lantern");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = search.findViewById(R.id.recyclerSearchResult);
        for (int i = 0; i < 3; i++) { // to the end, once per page
            texts(search);
            // Each round asks for the next page by scrolling far past the end. The first two
            // rounds bring 20 matches each, and the third brings an empty page.
            results.scrollBy(0, 100000);
        }
        texts(search);
        // After the empty third page, the list must stay visible, the empty-result layout must
        // stay hidden, and all 40 rows must be kept.
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(View.INVISIBLE, search.findViewById(R.id.layoutEmptyResult).getVisibility());
        assertEquals(40, results.getAdapter().getItemCount());
    }

    @Test
    public void notRecommendedCommentShowsNoRecommendedIconAfterARedraw() throws Exception {
        // after the comment list redraws (its rows reused), a comment the user did not recommend shows no recommended icon
        Activity post = write(logIn("bora@mail.test"), "Group", "Movie night", "Which film?");
        // The author adds six comments, and the viewer who logs in next has recommended none of
        // them.
        for (int i = 0; i < 6; i++) {
            comment(post, R.id.etComment, R.id.btn_send, "Film " + i);
        }
        SisApp.Companion.logout();
        BoardViewActivity view = (BoardViewActivity) click(logIn("mina@mail.test"), "Movie night");
        recommendIcon(view, "Film 1").performClick(); // each recommendation redraws the list
        // texts lets each redraw finish before the next row is looked up, because rows found
        // earlier may have been bound to other comments.
        texts(view);
        recommendIcon(view, "Film 5").performClick();
        texts(view);
        // The recommended icon is the left compound drawable. Film 1 was recommended and must have
        // one, while Film 0 was never recommended and must have none.
        assertNotNull(recommendIcon(view, "Film 1").getCompoundDrawables()[0]);
        assertNull(recommendIcon(view, "Film 0").getCompoundDrawables()[0]);
    }

    // ---- helpers ----

    Activity logIn(String email) throws Exception {
        // Every test signs in with the same password and passcode 1234; only the email changes.
        return TestApp.logIn(server, email, "secret123", "1234");
    }

    /** From Main: opens the category, its add button, writes the post; returns the post's screen it opens. */
    static Activity write(Activity main, String category, String title, String contents) throws Exception {
        // click first waits for main's texts, then taps the category name and returns the list
        // screen.
        Activity list = click(main, category);
        list.findViewById(R.id.fab_add_board).performClick();
        Activity add = TestApp.settle(list);
        ((EditText) add.findViewById(R.id.etBoardTitle)).setText(title);
        ((EditText) add.findViewById(R.id.etBoardContents)).setText(contents);
        // idle lets the write request finish. back then leaves the add screen, and settle on the
        // list returns the screen it opened next, which is the post.
        add.findViewById(R.id.btnBoardSubmit).performClick();
        TestApp.idle();
        TestApp.back(list, add);
        return TestApp.settle(list);
    }

    /** The texts shown once the screen's delays (a wait before loading, a second of loading shown) have passed. */
    static List<String> texts(Activity a) throws Exception {
        // Each round moves the main looper clock one second and then idles TestApp, so work queued
        // by the first round's delay gets its own second in the next round.
        for (int i = 0; i < 2; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            TestApp.idle();
        }
        return TestApp.visibleTexts(a.getWindow().getDecorView());
    }

    /**
     * Depth-first search that checks each view before its children and returns the first shown
     * TextView whose whole text equals the argument, or null. isShown skips hidden views, so text
     * in a gone row or a closed dialog does not count.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return v;
        // The loop condition tests for ViewGroup on every pass, so a leaf view simply ends the
        // loop at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the text (or the row holding it) and follows the screen it opens. */
    static Activity click(Activity a, String text) throws Exception {
        // Waiting through texts first lets pending loads draw, so the target text is on screen.
        texts(a);
        View v = find(a.getWindow().getDecorView(), text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        return TestApp.settle(a);
    }

    static void menu(Activity a, int id) throws Exception {
        // The item goes straight to onOptionsItemSelected as a RoboMenuItem with that id, so the
        // toolbar menu is never tapped.
        a.onOptionsItemSelected(new RoboMenuItem(id));
        TestApp.idle();
    }

    static View sheet(Activity a, String tag) {
        // Looks up the dialog by tag and returns its view. A missing tag ends in
        // NullPointerException, and requireView throws if the dialog has no view.
        return ((DialogFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag(tag)).requireView();
    }

    /** Taps an entry or button of the dialog shown under the tag. */
    static void tap(Activity a, String tag, String text) throws Exception {
        View v = find(sheet(a, tag), text);
        // An entry inside a ListView needs performItemClick with its position, because the list's
        // item listener handles it rather than the row. Any other text is clicked directly as a
        // button.
        if (v.getParent() instanceof ListView) {
            ListView list = (ListView) v.getParent();
            list.performItemClick(v, list.getPositionForView(v), 0);
        } else {
            v.performClick();
        }
        // idle lets whatever the tap started finish before the caller checks the screen.
        TestApp.idle();
    }

    static void comment(Activity a, int field, int send, String text) throws Exception {
        ((EditText) a.findViewById(field)).setText(text);
        TestApp.click(a, send);
    }

    /** The recommend button of the comment row showing the text. */
    static TextView recommendIcon(Activity view, String comment) {
        // Climbs from the comment text to the row sitting directly in the RecyclerView, then
        // returns txtRecommend from that row. The result is the button of the row that shows this
        // comment now.
        View row = find(view.findViewById(R.id.comment_list), comment);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        return row.findViewById(R.id.txtRecommend);
    }
}
