/*
 * Robolectric tests for the app's dialog fragments. The first test shows a single-button alert
 * inside a bare AppCompatActivity. It checks which of the alert's views are visible, that a back
 * key leaves it open, and that its confirm button runs the listener it was given. The second test
 * shows nine kinds of dialog fragment under the tags "dialog0" to "dialog8". It then recreates the
 * activity and checks that the fragment manager holds none of those tags afterwards.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import app.bookmark.InviteFragment;

import com.dormetro.android.R;
import com.dormetro.android.SisApp;
import com.dormetro.android.data.NoticePopup;
import com.dormetro.android.enumtype.NoticeEventType;
import com.dormetro.android.enumtype.PopupCloseType;
import com.dormetro.android.ui.chat.ChatActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The single-button alert: shows its message with the app theme and closes only through its button. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlertDialogFragmentTest {
    @Test
    public void showsTheMessageAndClosesOnlyThroughItsButton() {
        // setup() drives the activity to the resumed state, so its fragment manager accepts the
        // show() call below.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // A one-element array lets the lambda set the flag, because a lambda can only capture
        // effectively final locals.
        boolean[] confirmed = {false};
        AlertDialogFragment alert = new AlertDialogFragment(null, "저장했습니다.", null, v -> confirmed[0] = true);
        alert.show(activity.getSupportFragmentManager(), "alert");
        // show() only schedules a fragment transaction, so this call commits it now and the
        // fragment's view exists before the lookups below.
        activity.getSupportFragmentManager().executePendingTransactions();
        // Runs the work posted to the main looper, including the dialog actually appearing, so the
        // later isShowing check has something to test.
        ShadowLooper.idleMainLooper();

        View root = alert.requireView();
        assertEquals("저장했습니다.", ((TextView) root.findViewById(R.id.tvContents)).getText().toString());
        // The alert was built with null in the slots around the message, and the test expects the
        // title and cancel views to be GONE rather than empty.
        assertEquals(View.GONE, root.findViewById(R.id.tvTitle).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.btnCancel).getVisibility());

        // Only an ACTION_UP back event is dispatched, and the dialog must still be showing
        // afterwards, so back does not dismiss this alert.
        alert.requireDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(alert.requireDialog().isShowing());

        // The confirm button is the only way to close the alert, and its click must run the
        // listener passed to the constructor.
        root.findViewById(R.id.btnConfirm).performClick();
        assertTrue(confirmed[0]);
    }

    @Test
    @Config(application = SisApp.class)
    public void dialogsShownWhenTheScreenIsRecreatedCloseInsteadOfCrashing() {
        // a rotation re-creates each shown dialog without its texts, listeners or owner: it closes
        ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class).setup();
        // A single no-op listener serves every constructor below that needs a click handler.
        View.OnClickListener none = v -> { };
        List<DialogFragment> dialogs = List.of(
                new AlertDialogFragment(null, "저장했습니다.", null, none),
                new AlertWithCancelFragment("", "저장했습니다.", none, dialog -> { }),
                new LabeledButtonDialogFragment("", "알림을 켤까요?", "싫어요", none, "좋아요", none),
                new TwoButtonDialogFragment("", "삭제할까요?", none, none),
                new ListDialogFragment("board_list_option_item"),
                new NoticePopupDialog(new NoticePopup(1L, PopupCloseType.ONCE, NoticeEventType.NONE, "", "1.png"), none, none),
                new ChatActivity.BlockCompleteDialogFragment("mina", none),
                new InviteFragment.InviteCreateDialog("", "초대장을 사용하시겠어요?", none, none),
                new AnimatedVectorDialog());
        // Each dialog gets its own tag ("dialog0", "dialog1", …) so that the loop after the
        // recreate can look each one up separately.
        for (int i = 0; i < dialogs.size(); i++) {
            dialogs.get(i).show(screen.get().getSupportFragmentManager(), "dialog" + i);
        }
        ShadowLooper.idleMainLooper();

        // recreate() destroys the activity and builds a new one, and the fragment manager
        // re-instantiates the fragments it saved.
        screen.recreate();
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < dialogs.size(); i++) {
            // The dialog's class name is the assertion message, so a failure names the dialog that
            // survived the recreate.
            assertNull(dialogs.get(i).getClass().getName(), screen.get().getSupportFragmentManager().findFragmentByTag("dialog" + i));
        }
    }
}
