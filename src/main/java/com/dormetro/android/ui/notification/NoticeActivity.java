/*
 * Shows a two-tab pager with a notice list and an event list, and sends the user on from a notice
 * or board entry. `handleNotice` picks a settings screen from the notice's event type, and
 * `openBoardView` opens a board post. Every launch from these two methods finishes this activity,
 * so Back does not return here. Views are looked up through `findCachedView`, which fills
 * `viewCache` once the layout is set in `onCreate`.
 */
package com.dormetro.android.ui.notification;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.feed.TabPagerAdapter;

import app.base.BaseActivity;

import com.google.android.material.tabs.TabLayout;
import com.dormetro.android.R;
import com.dormetro.android.data.BoardActList;
import com.dormetro.android.data.Notice;
import com.dormetro.android.enumtype.NoticeEventType;
import com.dormetro.android.ui.board.BoardViewActivity;
import com.dormetro.android.ui.setting.SettingActivity;
import com.dormetro.android.utils.LogUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import notice.EventListFragment;
import notice.NoticeListFragment;

public final class NoticeActivity extends BaseActivity {
    private TabPagerAdapter tabAdapter;
    /**
     * Maps a view id to the view `findCachedView` found for it. Only non-null results are stored,
     * so an id that is missing from the layout is looked up again on every call.
     */
    public Map<Integer, View> viewCache;

    public NoticeActivity() {
        viewCache = new LinkedHashMap<>();
    }

    /**
     * Opens `SettingActivity` with `extra_type` 2 and finishes this activity. The four `open*`
     * helpers differ only in the extras they put in the bundle.
     */
    private final void openInviteSetting() {
        Bundle args = new Bundle();
        args.putInt("extra_type", 2);

        Intent intent = new Intent(this, SettingActivity.class);
        intent.putExtras(args);
        startActivity(intent);
        finish();
    }

    private final void openUpdateSetting() {
        Bundle args = new Bundle();
        args.putInt("extra_type", 6);

        Intent intent = new Intent(this, SettingActivity.class);
        intent.putExtras(args);
        startActivity(intent);
        finish();
    }

    private final void openPushSetting() {
        Bundle args = new Bundle();
        args.putInt("extra_type", 0);

        Intent intent = new Intent(this, SettingActivity.class);
        intent.putExtras(args);
        startActivity(intent);
        finish();
    }

    /**
     * Unlike the other three helpers, this one also passes `top_idx`, `middle_idx` and a
     * `reference_info` string along with `extra_type` 3.
     */
    private final void openReportSetting() {
        Bundle args = new Bundle();
        args.putInt("extra_type", 3);
        args.putInt("top_idx", 2);
        args.putInt("middle_idx", 3);
        args.putString("reference_info", "from notice report");

        Intent intent = new Intent(this, SettingActivity.class);
        intent.putExtras(args);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notice);

        // Cached lookups must come after `setContentView`; before it, `findViewById` returns null
        // and nothing is cached.
        setupToolbar((Toolbar)this.findCachedView(R.id.toolbar), R.drawable.ic_arrow_back);

        // Tabs appear in the order the fragments are added: the notice list first, then the event
        // list, each with the title given here.
        tabAdapter = new TabPagerAdapter(getSupportFragmentManager());
        tabAdapter.addFragment(new NoticeListFragment(), "공지");
        tabAdapter.addFragment(new EventListFragment(), "활동");
        ((ViewPager) this.findCachedView(R.id.vpTab)).setAdapter(tabAdapter);

        ((TabLayout)this.findCachedView(R.id.tabs)).setupWithViewPager((ViewPager)findCachedView(R.id.vpTab));

        setupInsets();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow simply finishes this activity rather than navigating to a parent
        // screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    
    // Looks a view up once and keeps it for later calls with the same id
    public View findCachedView(int id) {
        View view = (View)this.viewCache.get(id);
        if (view == null)
        {
            view = this.findViewById(id);
            if (view != null)
            {
                this.viewCache.put(id, view);
            }
        }

        return view;
    }

    /**
     * Passes the board id under `extra_view_idx`. `FLAG_ACTIVITY_CLEAR_TOP` closes any activities
     * stacked above an existing `BoardViewActivity` in the task, and this activity then finishes
     * itself.
     */
    public final void openBoardView(BoardActList data) {
        final Intent intent = new Intent(this, BoardViewActivity.class);

        Bundle args = new Bundle();
        args.putSerializable("extra_view_idx", data.getBid());
        intent.putExtras(args);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Dispatches on the event type. `VISITOR` only logs, and `INVITE` logs and then opens the
     * invite settings. `UPDATE`, `PUSH` and `REPORT` open their settings screens, and any other
     * type, including null, logs and stays on this screen.
     */
    public final void handleNotice(Notice data) {
        if(data.getEventType() == NoticeEventType.VISITOR) {
            LogUtil.instance.logDebug("이벤트 타입 - " + data.getEventType() + " : 방문자..?");
        } else if(data.getEventType() == NoticeEventType.INVITE) {
            LogUtil.instance.logDebug("이벤트 타입 - " + data.getEventType() + " : 랜딩 초대페이지");
            openInviteSetting();
        } else if(data.getEventType() == NoticeEventType.UPDATE) {
            openUpdateSetting();
        } else if(data.getEventType() == NoticeEventType.PUSH) {
            openPushSetting();
        } else if(data.getEventType() == NoticeEventType.REPORT) {
          openReportSetting();
        } else {
            LogUtil.instance.logDebug("이벤트 타입 - " + data.getEventType() + " : 랜딩 페이지 없음");
        }
    }
}
