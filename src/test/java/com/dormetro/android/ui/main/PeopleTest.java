/*
 * Signs in against a stub server seeded with three other users and checks the People tab's
 * sub-pages. These are the nearby list and its filter sheet, the liked-me list seen from the liked
 * user's side, the new list with a profile and its cover viewer, and the empty favourites page.
 * Before each test a fixed device location is set, so every distance is measured from that point.
 * peopleTab() switches the main screen to the tab and sub-page and waits for the load, while
 * drag() feeds raw touch events to the filter's seek bars. The filter test also reads back the
 * filter the app saved as JSON in its preferences.
 */
package com.dormetro.android.ui.main;

import static com.dormetro.android.TestApp.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dormetro.android.R;
import com.dormetro.android.SisApp;
import com.dormetro.android.TestApp;
import com.dormetro.android.data.PeopleFilter;
import com.dormetro.android.utils.AppPref;
import com.google.gson.Gson;
import com.dormetro.android.ui.profile.ProfileActivity;
import com.dormetro.android.view.CheckTagGroup;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** People nearby with the filter, liked-me, the Hot / New lists and a user's profile, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
    /**
     * Each test instance gets its own server, which is stopped after each test.
     */
    private final StubServer server = new StubServer();
    private String hana;

    @Before
    public void people() {
        // the device stands in Seoul City Hall; Hana and Yuri live a few streets away, Mira in Busan
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.5663);
        here.setLongitude(126.9779);
        here.setTime(System.currentTimeMillis());
        // Robolectric's shadow location manager delivers this fix as the GPS provider's location.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // addUser takes an e-mail, password and passcode, then latitude and longitude, then pairs
        // of attribute name and value. This user is the only seeded single, and the only one with
        // a height, a message and three covers.
        hana = server.addUser("hana@mail.test", "secret123", "1111", 37.5700, 126.9820, "nickname", "Hana", "age", 25,
                "relationship", "SINGLE", "live", "SEOUL", "height", 165, "message", "Hello there", "covers", List.of("c1", "c2", "c3"));
        server.addUser("yuri@mail.test", "secret123", "2222", 37.5600, 126.9750, "nickname", "Yuri", "age", 31, "relationship", "COUPLE", "live", "SEOUL");
        server.addUser("mira@mail.test", "secret123", "3333", 35.1796, 129.0756, "nickname", "Mira", "age", 28, "live", "BUSAN");
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /** Main → the People tab, on its sub-tab; returns the tab's view. */
    private View peopleTab(Activity main, int subTab) throws Exception {
        // The tab is clicked first so that its pager exists. The 1500 ms wait lets the chosen
        // sub-page's list load before its views are read.
        TestApp.click(main, R.id.tab_people);
        ViewPager pager = main.findViewById(R.id.people_pager);
        pager.setCurrentItem(subTab);
        TestApp.idleFor(1500);
        return pager;
    }

    @Test
    public void nearbyPeopleByTheFilter() throws Exception {
        Activity main = TestApp.logIn(server, "me@mail.test", "secret123", "4321");
        View tab = peopleTab(main, 0);
        List<String> shown = visibleTexts(tab);
        assertTrue(shown.toString(), shown.contains("Hana") && shown.contains("Yuri") && shown.contains("Mira")); // 170: no limit

        TestApp.click(main, R.id.filterText);
        FragmentManager fm = ((FragmentActivity) main).getSupportFragmentManager();
        View filter = fm.findFragmentByTag("nearFilter").requireView();
        // a premium field: the subscription dialog opens and the tag stays as it was
        ((CheckTagGroup) filter.findViewById(R.id.drinkingTagGroup)).getChildAt(1).performClick();
        TestApp.idle();
        assertNotNull(fm.findFragmentByTag("subscriptionsDialog"));
        assertTrue(((CheckTagGroup.TagView) ((CheckTagGroup) filter.findViewById(R.id.drinkingTagGroup)).getChildAt(0)).isChecked());
        // After a wait of one second, the subscription dialog is dismissed only if it is still
        // attached, so the filter sheet is back in front for the drags.
        TestApp.idleFor(1000);
        if (fm.findFragmentByTag("subscriptionsDialog") != null) {
            ((androidx.fragment.app.DialogFragment) fm.findFragmentByTag("subscriptionsDialog")).dismiss();
            TestApp.idle();
        }
        // the distance bar dragged to its start: 1 km
        View distance = filter.findViewById(R.id.distanceSeekBar);
        // The bar must already be laid out, because its width gives the point where the drag
        // starts.
        drag(distance, distance.getWidth(), 0);
        assertEquals("1km", ((TextView) filter.findViewById(R.id.distanceTextView)).getText().toString());
        // a premium bar: the height drag opens the subscription dialog, and the range goes back to 130-200
        View height = filter.findViewById(R.id.heightSeekBar);
        drag(height, 0, height.getWidth() / 2f);
        TestApp.idle();
        assertNotNull(fm.findFragmentByTag("subscriptionsDialog"));
        TestApp.idleFor(1000);
        if (fm.findFragmentByTag("subscriptionsDialog") != null) {
            ((androidx.fragment.app.DialogFragment) fm.findFragmentByTag("subscriptionsDialog")).dismiss();
        }
        assertEquals("130 - 200cm", ((TextView) filter.findViewById(R.id.heightTextView)).getText().toString());
        // only singles
        ((CheckTagGroup) filter.findViewById(R.id.relationshipTagGroup)).getChildAt(1).performClick();
        // Applying the filter reloads the nearby list, and the wait lets the new list arrive.
        filter.findViewById(R.id.applyButton).performClick();
        TestApp.idleFor(1500);
        shown = visibleTexts(tab);
        assertTrue(shown.toString(), shown.contains("Hana")); // 165 cm, 0.5 km away
        // The other two seeded users both fail the applied filter and must be gone from the list.
        assertFalse(shown.contains("Yuri") || shown.contains("Mira"));
        // The filter is stored as JSON in preferences. Reading it back with Gson checks that
        // distance 1 and height 130 to 200 were saved.
        PeopleFilter saved = new Gson().fromJson(AppPref.instance.getPeopleNearFilter(), PeopleFilter.class);
        assertEquals(List.of(1, 130, 200), List.of(saved.getDistance(), saved.getHeightMin(), saved.getHeightMax()));
    }

    /** A finger put down on the bar at one x and lifted at another. */
    private static void drag(View bar, float fromX, float toX) {
        // All three events share the down time t. The move and the lift are stamped 100 and 200 ms
        // later, at half the bar's height so they fall inside it.
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void aLikeShowsInTheOtherUsersLikedMe() throws Exception {
        Activity main = TestApp.logIn(server, "me@mail.test", "secret123", "4321");
        // Tapping the row opens the profile, and settle() returns the screen it started.
        TestApp.tapRow(peopleTab(main, 1), "Hana");
        Activity profile = TestApp.settle(main);
        // The like button turns selected once the like is sent.
        TestApp.click(profile, R.id.btnLike);
        assertTrue(profile.findViewById(R.id.btnLike).isSelected());

        // Logging out and back in as the liked user shows the like from the other side.
        SisApp.Companion.logout();
        main = TestApp.logIn(server, "hana@mail.test", "secret123", "1111");
        View likeMe = peopleTab(main, 2).findViewById(R.id.like_me_list);
        // The liked-me tab's label carries the count, here a single like.
        assertEquals(main.getString(R.string.like_me) + " 1", ((android.widget.TextView) main.findViewById(R.id.tab_store_like_me)).getText().toString());
        // not subscribed: the row hides who liked (no name) and opens the subscription dialog
        assertFalse(visibleTexts(likeMe).contains("me"));
        ((androidx.recyclerview.widget.RecyclerView) likeMe).findViewHolderForAdapterPosition(1).itemView.performClick();
        // Idling lets the dialog opened by the row click attach before it is looked up by its tag.
        TestApp.idle();
        assertNotNull(((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("subscriptionsDialog"));
    }

    @Test
    public void newPeopleAndAProfileWithItsCovers() throws Exception {
        Activity main = TestApp.logIn(server, "me@mail.test", "secret123", "4321");
        // Sub-page 3's row opens the profile, which must show the nickname and message seeded in
        // setup.
        TestApp.tapRow(peopleTab(main, 3), "Hana");
        Activity profile = TestApp.settle(main);
        assertEquals(ProfileActivity.class, profile.getClass());
        List<String> shown = visibleTexts(profile.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Hana") && shown.contains("Hello there"));
        // Tapping the cover opens the cover viewer, whose page label reads 1 / 3 for the three
        // seeded covers.
        TestApp.click(profile, R.id.profileCover);
        Activity covers = TestApp.settle(profile);
        TestApp.idleFor(500);
        assertEquals("1 / 3", ((android.widget.TextView) covers.findViewById(R.id.txtPage)).getText().toString());
    }

    @Test
    public void noFavouritesShowsTheEmptyLayout() throws Exception {
        // a user with no favourites sees the favourites tab's empty layout, and a reload adds no second cell spacing
        Activity main = TestApp.logIn(server, "me@mail.test", "secret123", "4321");
        View tab = peopleTab(main, 2);
        // Favourites and liked-me are switched by buttons within sub-page 2.
        tab.findViewById(R.id.tab_category_fav).performClick();
        TestApp.idleFor(500);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.empty_category_layout).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.cat_list).getVisibility());

        // Switching to liked-me and back reloads the favourites list, and its item decoration
        // count must still be one.
        tab.findViewById(R.id.tab_store_like_me).performClick();
        TestApp.idleFor(1500);
        tab.findViewById(R.id.tab_category_fav).performClick();
        TestApp.idleFor(500);
        assertEquals(1, ((RecyclerView) tab.findViewById(R.id.cat_list)).getItemDecorationCount());
    }
}
