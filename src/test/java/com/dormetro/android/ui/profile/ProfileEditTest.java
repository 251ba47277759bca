package com.dormetro.android.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dormetro.android.R;
import com.dormetro.android.TestApp;
import com.dormetro.android.view.BottomSheetListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** My profile: edited field by field against the stub server and read back; the editors' own checks. */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {
    private final StubServer server = new StubServer();

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /** Main → More → the profile setting. */
    private static Activity profileEdit(Activity main) throws Exception {
        TestApp.click(main, R.id.tab_more);
        TestApp.click(main, R.id.layout_profile_setting);
        return TestApp.settle(main);
    }

    @Test
    public void aProfileSavedReadsBack() throws Exception {
        Activity main = TestApp.logIn(server, "me@mail.test", "secret123", "4321");
        Activity edit = profileEdit(main);
        TestApp.click(edit, R.id.tv_age);
        assertEquals("나이는 수정불가합니다.", ShadowToast.getTextOfLatestToast());

        TestApp.click(edit, R.id.tv_nick);
        Activity sub = TestApp.settle(edit);
        TextView field = sub.findViewById(R.id.etValue);
        field.setText("  ");
        TestApp.click(sub, R.id.btnSave);
        assertEquals("닉네임을 입력해주세요.", ShadowToast.getTextOfLatestToast());
        field.setText("Dongminisgreat");
        assertEquals("Dongminisg", field.getText().toString()); // at most 10
        TestApp.click(sub, R.id.btnSave);
        assertTrue(sub.isFinishing());
        ShadowActivity.IntentForResult asked = shadowOf(edit).getNextStartedActivityForResult();
        shadowOf(edit).receiveResult(asked.intent, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());

        TestApp.click(edit, R.id.tv_height);
        BottomSheetListView heights = ((FragmentActivity) edit).getSupportFragmentManager().findFragmentByTag("dialog_height").requireView().findViewById(R.id.bslv);
        heights.performItemClick(heights.getAdapter().getView(42, null, heights), 42, 42); // 172
        TestApp.idle();

        edit.finish();
        Activity again = profileEdit(main);
        assertEquals("Dongminisg", ((TextView) again.findViewById(R.id.tv_nick)).getText().toString());
        assertTrue(TestApp.visibleTexts(again.findViewById(R.id.tv_height)).toString(), TestApp.visibleTexts(again.findViewById(R.id.tv_height)).toString().contains("172"));
    }

    @Test
    public void aFirstRegistrationAsksForTheUnchosenFields() throws Exception {
        server.addUser("new@mail.test", "secret123", "1234", 37.5, 127.0);
        Activity screen = TestApp.logIn(server, "new@mail.test", "secret123", "1234");
        Activity edit = screen instanceof ProfileEditActivity ? screen : profileEdit(screen);
        TestApp.click(edit, R.id.btn_save);
        assertEquals("프로필 이미지를 등록해 주세요.", ShadowToast.getTextOfLatestToast());
    }
}
