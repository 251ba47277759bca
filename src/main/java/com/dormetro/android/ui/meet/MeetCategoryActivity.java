/*
 * Shows a list of meets under a feed category whose code and name arrive as intent extras, or an
 * alert that closes the screen when either is missing. Loading fetches the meet list from the meet
 * service off the main thread, resets the adapter, appends each meet plus the response banner, and
 * toggles an empty message. On success the refresh indicator is kept for a minimum time. The
 * detail, board and add screens all return through one result launcher, whose extras can trigger
 * reloads, open another screen, or update the last clicked row.
 */
package com.dormetro.android.ui.meet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.base.BaseActivity;
import app.feed.FeedAdapter;

import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dormetro.android.SisApp;
import com.dormetro.android.data.BannerEventLogDTO;
import com.dormetro.android.data.BannerViewDTO;
import com.dormetro.android.data.Feed;
import com.dormetro.android.data.FeedCategory;
import com.dormetro.android.data.Meet;
import com.dormetro.android.data.UpdateViewType;
import com.dormetro.android.enumtype.BannerEventType;
import com.dormetro.android.enumtype.MeetCategory;
import com.dormetro.android.network.data.response.MeetResponse;
import com.dormetro.android.ui.board.BoardViewActivity;
import com.dormetro.android.ui.main.view.PlaceSwipeRefreshLayout;
import com.dormetro.android.utils.LogUtil;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import com.dormetro.android.R;
import com.dormetro.android.R;
import com.dormetro.android.R;
import com.dormetro.android.R;
import com.dormetro.android.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class MeetCategoryActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Its createIntent writes the same two extras that readCategoryFromIntent reads.
     */
    public static final MeetCategoryActivity.Companion launcher;
    /**
     * Assigned in onCreate only when a category was found; the open methods throw if it was never
     * assigned.
     */
    private ActivityResultLauncher resultLauncher;
    private FeedAdapter feedAdapter;
    private LinearLayoutManager layoutManager;
    private FeedCategory category;
    /**
     * Adapter index of the last meet opened from this list; stays -1 until a meet is clicked and
     * is read when a report result comes back.
     */
    private int selectedIndex;
    /**
     * Set at the start of each request and read in onMeetsLoaded to work out how long the
     * indicator has been showing.
     */
    private long loadStartTime;
    /**
     * Filled lazily by _$_findCachedViewById, keyed by view id.
     */
    public Map viewCache;

    public MeetCategoryActivity() {
        viewCache = new LinkedHashMap<Integer, View>();
        selectedIndex = -1;

    }

    @Override
    public void onRefresh() {
        // A swipe reload does not show the loading overlay; the layout's own indicator covers it.
        reload(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meet_category);
        this.readCategoryFromIntent(this.getIntent());
        // Null when either extra is missing or empty; then no views are wired and the result
        // launcher stays unassigned.
        if (category == null) {
            String message = getString(R.string.msg_empty_category);
            Intrinsics.checkNotNullExpressionValue(message, "getString(R.string.msg_empty_category)");
            MeetCategoryActivity activity = this;
            showAlertWithListener(message, (v) -> {
                onBackClicked(activity, v);
            });
        } else {
            this.setupViews();
            // Registration happens here in onCreate, because AndroidX requires result callbacks to
            // be registered before the activity is started.
            this.registerResultLauncher();
            this.reload(true);
            setupInsets();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        // Selecting the item with this id acts like the back button and consumes the event; other
        // items go to the base class.
        if (item.getItemId() == 16908332) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void readCategoryFromIntent(Intent intent) {
        // Missing extras become empty strings; for example a code of "A1" with no name leaves
        // category null.
        String code = intent != null ? intent.getStringExtra("extra.feed.category.code") : null;
        String categoryCode = code;
        if (code == null) {
            categoryCode = "";
        }

        String name = intent != null ? intent.getStringExtra("extra.feed.category.name") : null;
        String categoryName = name;
        if (name == null) {
            categoryName = "";
        }

        if (categoryCode.length() > 0 && categoryName.length() > 0) {
            category = new FeedCategory(categoryCode, categoryName, false, false);
        }

    }

    private void setupViews() {
        Toolbar toolbar = (Toolbar) _$_findCachedViewById(R.id.toolbar);
        Intrinsics.checkNotNullExpressionValue(toolbar, "toolbar");
        this.setupToolbar(toolbar, R.drawable.ic_back);
        FeedCategory currentCategory = category;
        String categoryName = currentCategory != null ? currentCategory.getName() : null;
        ((TextView) _$_findCachedViewById(R.id.toolbar_title)).setText(categoryName);
        ((PlaceSwipeRefreshLayout) _$_findCachedViewById(R.id.swipe_refresh)).setOnRefreshListener(this);
        ((PlaceSwipeRefreshLayout) _$_findCachedViewById(R.id.swipe_refresh)).setColorSchemeResources(R.color.refresh_color_primary, R.color.refresh_color_secondary, R.color.refresh_color_tertiary);
        // Selecting a category does nothing, the no-argument callback is a no-op, and banner and
        // meet clicks are routed to the inner handlers.
        this.feedAdapter = new FeedAdapter(this, CategorySelectAction.INSTANCE, EmptyAction.INSTANCE,  new BannerClickHandler(), new MeetItemClickHandler());
        feedAdapter.hideCountViews();
        ((RecyclerView) _$_findCachedViewById(R.id.recycler_view)).hasFixedSize();
        layoutManager = new LinearLayoutManager(this);
        ((RecyclerView) _$_findCachedViewById(R.id.recycler_view)).setLayoutManager(layoutManager);
        ((RecyclerView) _$_findCachedViewById(R.id.recycler_view)).setAdapter(feedAdapter);
        MeetCategoryActivity activity = this;
        ((FloatingActionButton) _$_findCachedViewById(R.id.fab_add)).setOnClickListener((v) -> {
            onFabClicked(activity, v);
        });
    }

    /**
     * The floating button opens the add screen through the shared result launcher.
     */
    private static final void onFabClicked(MeetCategoryActivity this$0, View it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.openAddMeet();
    }

    private final void loadMeets(boolean forced) {
        // Only forced loads show the overlay; success and error both hide it later.
        if (forced) {
            showLoading();
        }

        this.loadStartTime = System.currentTimeMillis();
        MeetCategoryActivity activity = this;
        // The request runs on the io scheduler and its result or error is delivered on the main
        // thread.
        Disposable disposable = SisApp.Companion.getMeetService().getList().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
        subscribe((resp) -> {
            onMeetsLoaded(activity, resp);
        }, (error) -> {
            onLoadError(activity, error);
        });


        Intrinsics.checkNotNullExpressionValue(disposable, "SisApp.getMeetService().\u2026     }\n                })");
        this.addDisposable(disposable);
    }

    /**
     * A null list skips the adapter update and the empty message, but the indicator is still
     * stopped after the delay below.
     */
    private static final void onMeetsLoaded(MeetCategoryActivity this$0, MeetResponse resp) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(resp, "resp");
        List<Meet> list = resp.getList();
        if (list != null) {
            MeetCategoryActivity activity = this$0;



            if (activity.feedAdapter != null) {
                // Called before appendFeeds on every non-null list, so the adapter is marked for
                // reset before the new rows arrive.
                activity.feedAdapter.markReset();
            }

            if (activity.feedAdapter != null) {
                FeedAdapter adapter = activity.feedAdapter;
                BannerViewDTO banner = resp.getBanner();
                Iterable<Meet> meets = list;
                // For a List the capacity is its size; the default of 10 applies only to iterables
                // that are not collections.
                Collection<Feed> feeds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(meets, 10));

                for (Meet meet : meets) {
                    // Each meet becomes one Feed built with the same first two arguments, so every
                    // row is built the same way.
                    feeds.add(new Feed(1, null, meet));
                }

                adapter.appendFeeds(banner, CollectionsKt.toList(feeds));
            }

            // An empty list shows the empty text; a non-empty one hides it.
            if (list.isEmpty()) {
                activity.showEmptyMessage();
            } else {
                activity.hideEmptyMessage();
            }
        }

        // keep the refresh indicator for at least 600 ms after the request started
        long elapsed = System.currentTimeMillis() - this$0.loadStartTime;
        // Example: a response after 250 ms waits another 350 ms; one after 900 ms still waits 100
        // ms.
        long delay = elapsed < 600L ? 600L - elapsed : 100L;
        (new Handler(Looper.getMainLooper())).postDelayed(() -> {
            onRefreshFinished(this$0);
        }, delay);
    }

    /**
     * Runs only after a successful response; it also records the FEED load timestamp.
     */
    private static final void onRefreshFinished(MeetCategoryActivity this$0) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.stopRefreshing();
        UpdateViewType.FEED.updateLastLoadTimestamp();
        this$0.hideLoading();
    }

    /**
     * Errors stop the indicator at once, with no minimum delay and no timestamp update; the stack
     * trace is printed only when handleError returns false.
     */
    private static final void onLoadError(MeetCategoryActivity this$0, Throwable it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.stopRefreshing();
        this$0.hideLoading();
        Intrinsics.checkNotNull(it);
        if (!this$0.handleError(it)) {
            it.printStackTrace();
        }

    }

    /**
     * The first switch navigates; the second logs the click for the same three navigating types
     * when a category code is present.
     */
    private void handleBannerClick(BannerViewDTO banner) {
        BannerEventType eventType = banner.getEventType();

        switch (eventType) {
            case INLINK:
                this.openWebPage(banner.getEventValue());
                break;
            case OUTLINK:
                this.openInBrowser(banner.getEventValue());
                break;
            case BOARD:
                // A non-numeric event value throws NumberFormatException here, before anything is
                // logged.
                this.openBoard(Long.parseLong(banner.getEventValue()));
                break;
            case NONE:
                LogUtil.instance.logDebug("nothing to do");
                break;
            default:
                break;
        }

        // Logging needs both a category and its code; NONE only writes a debug line.
        FeedCategory currentCategory = category;
        if (currentCategory != null) {
            String code = currentCategory.getCode();
            if (code != null) {
                switch (banner.getEventType()) {
                    case INLINK:
                    case OUTLINK:
                    case BOARD:
                        this.logBannerEvent(new BannerEventLogDTO(banner.getKey(), code));
                        break;
                    case NONE:
                        LogUtil.instance.logDebug("nothing to do");
                        break;
                    default:
                        break;
                }
            }
        }

    }

    private void onMeetClicked(int index, Meet feed) {
        // Stored before opening so that a later report result can update this row.
        selectedIndex = index;
        Long id = feed.getId();
        // A meet without an id throws here instead of opening a screen.
        Intrinsics.checkNotNull(id);
        openMeet(id);
    }

    private static final void onBackClicked(MeetCategoryActivity this$0, View it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.onBackPressed();
    }

    private final void registerResultLauncher() {
        // One launcher serves the board, meet and add screens, so every result arrives in
        // onActivityResultReceived.
        ActivityResultLauncher registered = this.registerForActivityResult((new ActivityResultContracts.StartActivityForResult()), (result) -> {
            onActivityResultReceived(this, (ActivityResult) result);
        });
        Intrinsics.checkNotNullExpressionValue(registered, "registerForActivityResul\u2026          }\n            }");
        this.resultLauncher = registered;
    }

    /**
     * Only result code -1, which is Activity.RESULT_OK, is handled, and the checks are
     * independent, so one result can act several times: for example a data-refresh flag plus a
     * meet index gives reload(true), reload(false) and then opens the meet.
     */
    private static final void onActivityResultReceived(MeetCategoryActivity this$0, ActivityResult result) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        if (result.getResultCode() == -1) {
            Intent data = result.getData();
            if (data != null ? data.getBooleanExtra("is_profile_block", false) : false) {
                this$0.reload(true);
            }

            data = result.getData();
            if (data != null ? data.getBooleanExtra("extra.action.DATA_REFRESH", false) : false) {
                this$0.reload(true);
            }

            data = result.getData();
            if (data != null) {
                // -1 stands for "extra absent"; any other value reloads quietly and opens that
                // board.
                long boardIdx = data.getLongExtra("extra.action.DATA_REFRESH_WITH_BOARD_IDX", -1L);
                if (boardIdx != -1L) {
                    this$0.reload(false);
                    this$0.openBoard(boardIdx);
                }
            }

            data = result.getData();
            if (data != null) {
                // Same pattern as the board index, but opens the meet screen.
                long meetIdx = data.getLongExtra("extra.action.DATA_REFRESH_WITH_MEET_IDX", -1L);
                if (meetIdx != -1L) {
                    this$0.reload(false);
                    this$0.openMeet(meetIdx);
                }
            }

            data = result.getData();
            if (data != null ? data.getBooleanExtra("extra_reporting_complete", false) : false) {
                FeedAdapter adapter = this$0.feedAdapter;
                if (adapter != null) {
                    // selectedIndex is -1 if no meet was clicked on this screen before the report.
                    adapter.refreshBlocked(this$0.selectedIndex);
                }
            }

        }
    }

    private void reload(boolean forced) {
        /*
         * reload get data
         * */
        loadMeets(forced);
    }

    private void showEmptyMessage() {
        // Visibility 8 is View.GONE; an INVISIBLE text is left as it is.
        if (((TextView) _$_findCachedViewById(R.id.empty_text)).getVisibility() == 8) {
            ((TextView) _$_findCachedViewById(R.id.empty_text)).setVisibility(View.VISIBLE);
        }

    }

    private void hideEmptyMessage() {
        // Visibility 0 is View.VISIBLE; only a visible text is set to GONE.
        if (((TextView) _$_findCachedViewById(R.id.empty_text)).getVisibility() == 0) {
            ((TextView) _$_findCachedViewById(R.id.empty_text)).setVisibility(View.GONE);
        }

    }

    private void openBoard(long boardIdx) {
        Intent intent = new Intent(this, BoardViewActivity.class);
        Bundle extra = new Bundle();
        // The board screen gets its id under "extra_view_idx", while openMeet uses
        // "extra_view_id".
        extra.putLong("extra_view_idx", boardIdx);
        intent.putExtras(extra);
        ActivityResultLauncher launchResult = this.resultLauncher;
        if (launchResult == null) {
            // Reached only if registerResultLauncher never ran; the call throws here.
            Intrinsics.throwUninitializedPropertyAccessException("activityResultLauncher");
            launchResult = null;
        }

        launchResult.launch(intent);
    }

    private void openMeet(long meetIdx) {
        Intent intent = new Intent(this, MeetViewActivity.class);
        Bundle extra = new Bundle();
        extra.putLong("extra_view_id", meetIdx);
        intent.putExtras(extra);
        ActivityResultLauncher launchResult = this.resultLauncher;
        if (launchResult == null) {
            Intrinsics.throwUninitializedPropertyAccessException("activityResultLauncher");
            launchResult = null;
        }
        launchResult.launch(intent);
    }

    private void openAddMeet() {
        Intent intent = new Intent(this, MeetAddActivity.class);
        Bundle extra = new Bundle();
        // The add screen always receives the COFFEE ordinal, whatever category this screen shows.
        extra.putInt("extra_category_ordinal", MeetCategory.COFFEE.ordinal());
        intent.putExtras(extra);
        ActivityResultLauncher launchResult = resultLauncher;
        if (launchResult == null) {
            Intrinsics.throwUninitializedPropertyAccessException("activityResultLauncher");
            launchResult = null;
        }
        launchResult.launch(intent);
    }

    /**
     * Tolerates a missing layout and only changes the refreshing state when it is currently on.
     */
    private final void stopRefreshing() {
        SwipeRefreshLayout layout = (SwipeRefreshLayout)this._$_findCachedViewById(R.id.swipe_refresh);
        boolean refreshing = false;
        if (layout != null) {
            refreshing = layout.isRefreshing();
        }

        if (refreshing) {
            ((SwipeRefreshLayout)this._$_findCachedViewById(R.id.swipe_refresh)).setRefreshing(false);
        }
    }

    /**
     * A hit returns the cached view; a miss calls findViewById and caches only a non-null result,
     * so an absent id is searched again on each call.
     */
    public View _$_findCachedViewById(int viewId) {
        Map cache = this.viewCache;
        View view = (View) cache.get(viewId);
        if (view == null) {
            view = findViewById(viewId);
            if (view != null) {
                cache.put(viewId, view);
            } else {
                view = null;
            }
        }
        return view;
    }

    static {
        // The companion is created once when the class is initialised.
        launcher = new MeetCategoryActivity.Companion((DefaultConstructorMarker)null);
    }

    /**
     * An inner class so it can reach handleBannerClick on the owning activity; invoke casts its
     * argument to BannerViewDTO.
     */
    private final class BannerClickHandler extends Lambda implements kotlin.jvm.functions.Function1 {
        @Override
        public Object invoke(Object banner) {
           onBanner((BannerViewDTO) banner);
            return Unit.INSTANCE;
        }

        public void onBanner(BannerViewDTO it) {
            Intrinsics.checkNotNullParameter(it, "banner");
            MeetCategoryActivity.this.handleBannerClick(it);
        }

        BannerClickHandler() {
            super(1);
        }

    }

    /**
     * The adapter passes the index as a Number, which is converted to int; feeds without a meet
     * are ignored.
     */
    private final class MeetItemClickHandler extends Lambda implements Function2 {
        @Override
        public Object invoke(Object index, Object feed) {
           onMeetItem(((Number) index).intValue(), (Feed) feed);
            return Unit.INSTANCE;
        }

        public void onMeetItem(int index, Feed feed) {
            Intrinsics.checkNotNullParameter(feed, "data");
            Meet meet = feed.getMeet();
            if (meet != null) {
                MeetCategoryActivity.this.onMeetClicked(index, meet);
            }

        }

        MeetItemClickHandler() {
            super(2);
        }

    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        /**
         * A null or empty code or name in the category makes the opened screen show its alert and
         * close.
         */
        public Intent createIntent(Context context, FeedCategory feedCategory) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(feedCategory, "feedCategory");
            Intent it = new Intent(context, MeetCategoryActivity.class);
            it.putExtra("extra.feed.category.code", feedCategory.getCode());
            it.putExtra("extra.feed.category.name", feedCategory.getName());
            return it;
        }
    }
}
