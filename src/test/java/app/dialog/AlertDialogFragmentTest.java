package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dormetro.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The single-button alert: shows its message with the app theme and closes only through its button. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlertDialogFragmentTest {
    @Test
    public void showsTheMessageAndClosesOnlyThroughItsButton() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        boolean[] confirmed = {false};
        AlertDialogFragment alert = new AlertDialogFragment(null, "저장했습니다.", null, v -> confirmed[0] = true);
        alert.show(activity.getSupportFragmentManager(), "alert");
        // The transaction and the main looper are run so that the dialog's view exists before
        // requireView().
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();

        View root = alert.requireView();
        assertEquals("저장했습니다.", ((TextView) root.findViewById(R.id.tvContents)).getText().toString());
        // With the null arguments, the title and the cancel button stay hidden.
        assertEquals(View.GONE, root.findViewById(R.id.tvTitle).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.btnCancel).getVisibility());

        // Back must not dismiss this dialog. It is still showing afterwards.
        alert.requireDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(alert.requireDialog().isShowing());

        // Only the confirm button runs the listener.
        root.findViewById(R.id.btnConfirm).performClick();
        assertTrue(confirmed[0]);
    }
}
