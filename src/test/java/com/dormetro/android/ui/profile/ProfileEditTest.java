/*
 * Logs in to the stub server, edits the user's profile through the More tab or the
 * first-registration path, and checks the values read back after reopening. The helpers open a
 * field's sub-editor and save it, pick a row from a field's list sheet, or feed a generated
 * picture through the gallery and crop screens. settle() returns the screen the last tap started,
 * and back() returns from it. In registration, the photo, covers, text fields and list fields are
 * all filled before saving, and only then does the post button open the composer.
 */
package com.dormetro.android.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dormetro.android.R;
import com.dormetro.android.TestApp;
import com.dormetro.android.ui.board.BoardAddActivity;
import com.dormetro.android.utils.AppPref;
import com.dormetro.android.view.BottomSheetListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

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
    /**
     * Each test instance gets its own server, which is stopped after each test.
     */
    private final StubServer server = new StubServer();

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /** Main → More → the profile setting. */
    private static Activity profileEdit(Activity main) throws Exception {
        // The More tab comes first so that the profile-setting row exists to be clicked.
        TestApp.click(main, R.id.tab_more);
        TestApp.click(main, R.id.layout_profile_setting);
        return TestApp.settle(main);
    }

    @Test
    public void aProfileSavedReadsBack() throws Exception {
        Activity main = TestApp.logIn(server, "me@mail.test", "secret123", "4321");
        Activity edit = profileEdit(main);
        // Age is read-only, so tapping it only shows a toast.
        TestApp.click(edit, R.id.tv_age);
        assertEquals("나이는 수정불가합니다.", ShadowToast.getTextOfLatestToast());

        TestApp.click(edit, R.id.tv_nick);
        Activity sub = TestApp.settle(edit);
        TextView field = sub.findViewById(R.id.etValue);
        // A nickname of blank spaces counts as none, so the save is refused with a toast.
        field.setText("  ");
        TestApp.click(sub, R.id.btnSave);
        assertEquals("닉네임을 입력해주세요.", ShadowToast.getTextOfLatestToast());
        field.setText("Dongminisgreat");
        assertEquals("Dongminisg", field.getText().toString()); // at most 10
        TestApp.click(sub, R.id.btnSave);
        // A valid nickname finishes the sub-editor, and back() returns to the edit screen.
        assertTrue(sub.isFinishing());
        TestApp.back(edit, sub);

        choose(edit, R.id.tv_height, "dialog_height", 42); // 172

        // The edit screen is closed and reopened, so the values are read again from what was
        // saved.
        edit.finish();
        Activity again = profileEdit(main);
        assertEquals("Dongminisg", ((TextView) again.findViewById(R.id.tv_nick)).getText().toString());
        assertTrue(TestApp.visibleTexts(again.findViewById(R.id.tv_height)).toString(), TestApp.visibleTexts(again.findViewById(R.id.tv_height)).toString().contains("172"));
    }

    @Test
    public void aFirstRegistrationAsksForTheUnchosenFields() throws Exception {
        // This user has a location but none of the profile attributes.
        server.addUser("new@mail.test", "secret123", "1234", 37.5, 127.0);
        Activity screen = TestApp.logIn(server, "new@mail.test", "secret123", "1234");
        // Logging in may land straight on the profile editor. Otherwise the editor is reached from
        // the main screen.
        Activity edit = screen instanceof ProfileEditActivity ? screen : profileEdit(screen);
        // Saving with nothing chosen is refused, and the toast names the missing profile image.
        TestApp.click(edit, R.id.btn_save);
        assertEquals("프로필 이미지를 등록해 주세요.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewAccountRegistersItsProfileThroughTheScreens() throws Exception {
        server.addUser("new@mail.test", "secret123", "1234", 37.5, 127.0);
        Activity main = TestApp.logIn(server, "new@mail.test", "secret123", "1234");
        // A new account's main screen shows the empty-profile layout and its register button.
        assertEquals(View.VISIBLE, main.findViewById(R.id.profile_empty_layout).getVisibility());
        TestApp.click(main, R.id.profile_register_button);
        Activity edit = TestApp.settle(main);

        pick(edit, R.id.img_profile);
        ImageView photo = edit.findViewById(R.id.img_profile);
        // Runs up to 50 idle passes and stops as soon as the image has a drawable.
        for (int i = 0; i < 50 && photo.getDrawable() == null; i++) {
            TestApp.idle(); // Glide loads it on its own threads
        }
        assertNotNull(photo.getDrawable()); // the photo, as the server serves it

        TestApp.click(edit, R.id.img_cover);
        Activity covers = TestApp.settle(edit);
        // Adds three pictures as covers.
        for (int i = 0; i < 3; i++) {
            pick(covers, R.id.btnAddCover);
        }
        LinearLayout list = covers.findViewById(R.id.coverList);
        list.getChildAt(1).performClick(); // the first cover's remove button
        TestApp.idle();
        // Removing one of the three covers leaves two in preferences, and the list then holds four
        // child views.
        assertEquals(2, AppPref.instance.getUserCoverImages().getCoverImages().size());
        assertEquals(4, list.getChildCount());
        // Adds one more cover after the removal, before the cover screen is closed.
        pick(covers, R.id.btnAddCover);
        TestApp.click(covers, R.id.btnClose);
        TestApp.back(edit, covers);

        subEditor(edit, R.id.tv_nick, sub -> TestApp.type(sub, R.id.etValue, "Newbie"));
        // The address is chosen by tapping the region's text in its editor.
        subEditor(edit, R.id.prof_address, sub -> TestApp.withText(sub.getWindow().getDecorView(), "서울").performClick());
        // The three tag fields are each typed into their own box.
        subEditor(edit, R.id.stv_tag, sub -> {
            TestApp.type(sub, R.id.etValue, "유쾌한");
            TestApp.type(sub, R.id.etValue1, "섬세한");
            TestApp.type(sub, R.id.etValue2, "호탕한");
        });
        // Picks row 1 in each list sheet, and row 42 for height as in the first test.
        choose(edit, R.id.tv_height, "dialog_height", 42);
        choose(edit, R.id.si_body_type, "dialog_body_type", 1);
        choose(edit, R.id.tv_position, "dialog_position", 1);
        choose(edit, R.id.tv_relation, "dialog_relationship", 1);
        // With every field filled, saving finishes the editor.
        TestApp.click(edit, R.id.btn_save);
        assertTrue(edit.isFinishing());
        TestApp.back(main, edit);

        // With the profile registered, the add-post button opens the post composer.
        TestApp.click(main, R.id.board_add_button);
        assertTrue(TestApp.settle(main) instanceof BoardAddActivity);
    }

    /** Taps the view that opens the gallery, picks a picture there as the device would, and lets the crop screen cut it. */
    private static void pick(Activity screen, int id) throws Exception {
        // A blank 64 by 48 RGB picture is written to a temp file with ImageIO, which works because
        // Robolectric tests run on a desktop JVM.
        File picture = File.createTempFile("picked", ".png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", picture);
        TestApp.click(screen, id);
        ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
        // The tap must ask the gallery for content.
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // The file's Uri comes back as the gallery's result. The screen then starts the crop
        // screen, which settle() returns and back() closes.
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        TestApp.back(screen, TestApp.settle(screen));
    }

    /** Opens the field's editor from the profile screen, fills it in and saves. */
    private static void subEditor(Activity edit, int field, Consumer<Activity> fill) throws Exception {
        TestApp.click(edit, field);
        Activity sub = TestApp.settle(edit);
        fill.accept(sub);
        TestApp.click(sub, R.id.btnSave);
        TestApp.back(edit, sub);
    }

    /** Picks the row of the field's list sheet. */
    private static void choose(Activity edit, int field, String sheet, int row) throws InterruptedException {
        TestApp.click(edit, field);
        // The sheet is found by its fragment tag. The row view comes from the adapter, and the row
        // index is used as both the position and the id.
        BottomSheetListView rows = ((FragmentActivity) edit).getSupportFragmentManager().findFragmentByTag(sheet).requireView().findViewById(R.id.bslv);
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        TestApp.idle();
    }
}
