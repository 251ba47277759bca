/*
 * Shows a paged list of boards for one feed category taken from intent extras, fetching pages of
 * 30 through the board service and appending them to a FeedAdapter. onCreate reads the category
 * and builds views, registers the result launcher and starts the first load only when both a code
 * and a name were supplied; otherwise it shows an alert and goes back. refresh sets the paging
 * cursor lastBoardId to 0, each response moves it to the last board's id, and reachedEnd and
 * loading gate the scroll listener that asks for later pages. Detail, add and banner-board screens
 * all start through one result launcher, whose extras decide whether to reload, open a board or
 * refresh a reported item.
 */
package com.dormetro.android.ui.board;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.base.BaseActivity;
import app.feed.FeedAdapter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dormetro.android.SisApp;
import com.dormetro.android.data.BannerEventLogDTO;
import com.dormetro.android.data.BannerViewDTO;
import com.dormetro.android.data.Board;
import com.dormetro.android.data.Feed;
import com.dormetro.android.data.FeedCategory;
import com.dormetro.android.data.UpdateViewType;
import com.dormetro.android.enumtype.BannerEventType;
import com.dormetro.android.network.service.BoardService;
import com.dormetro.android.utils.LogUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.dormetro.android.R;
import com.dormetro.android.R;
import com.dormetro.android.R.color;
import com.dormetro.android.R.drawable;
import com.dormetro.android.R.id;

public final class BoardCategoryActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Null when the intent lacks a code or a name; most methods assert it non-null, so they rely
     * on onCreate having taken the non-null branch.
     */
    private FeedCategory category;
    /**
     * Assigned in registerResultLauncher; every screen opened from here starts through it, so all
     * their results reach the same callback.
     */
    private ActivityResultLauncher activityResultLauncher;
    private LinearLayoutManager layoutManager;
    /**
     * Paging cursor sent as the start id of each request: 0 marks the next response as a first
     * page, otherwise it holds the id of the last board received.
     */
    private long lastBoardId;
    private FeedAdapter adapter;
    /**
     * Set when a page returns fewer than 30 items, which stops the scroll listener from asking for
     * more until refresh clears it.
     */
    private boolean reachedEnd;
    /**
     * Only startLoad sets this and each response or error clears it, so it guards scroll-triggered
     * loads against overlapping; refresh does not set it.
     */
    private boolean loading;
    /**
     * Start time of the latest request, used to keep the loading indicators up for at least 600
     * ms.
     */
    private long requestStartTime;
    /**
     * Adapter position of the board last opened from the list, used after a report completes; -1
     * until a board is opened that way.
     */
    private int selectedIndex = -1;
    /**
     * Maps view ids to views already found by findCachedView.
     */
    public Map viewCache = new LinkedHashMap();

    @Override
    public void onRefresh() {
        // Reloads from the first page without the full-screen loading view; the swipe spinner is
        // cleared later by stopRefreshing.
        refresh(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_board_category);
        // The category must be read first because setupViews uses it for the title and for hiding
        // count views.
        this.readCategoryFromIntent(this.getIntent());
        if (this.category == null) {
            // With no category nothing else is set up, and dismissing the alert leaves the screen.
            this.showAlertWithListener(getString(R.string.msg_empty_category), (view) -> {
                BoardCategoryActivity.this.onBackPressed();
            });
        } else {
            this.setupViews();
            // The launcher has to exist before openAddBoard or openBoardView can run, and AndroidX
            // requires registering before the activity is started.
            this.registerResultLauncher();
            this.refresh(true);
            this.setupInsets();
        }
    }

    private void readCategoryFromIntent(Intent intent) {
        String code = intent != null ? intent.getStringExtra("extra.feed.category.code") : null;
        if (code == null) {
            code = "";
        }

        String name = intent != null ? intent.getStringExtra("extra.feed.category.name") : null;
        if (name == null) {
            name = "";
        }

        // Both extras must be non-empty; a code with an empty name leaves category null and leads
        // to the alert in onCreate.
        if (code.length() > 0 && name.length() > 0) {
            this.category = new FeedCategory(code, name, false, false);
        }

    }

    private void setupViews() {
        Toolbar toolbar = (Toolbar) this.findCachedView(id.toolbar);
        this.setupToolbar(toolbar, drawable.ic_navigation);
        TextView titleView = (TextView) this.findCachedView(id.toolbar_title);
        String title = category != null ? category.getName() : null;

        titleView.setText(title);
        ((SwipeRefreshLayout) this.findCachedView(id.swipe_refresh)).setOnRefreshListener(this);
        ((SwipeRefreshLayout) this.findCachedView(id.swipe_refresh)).setColorSchemeResources(new int[]{color.refresh_start, color.refresh_middle, color.refresh_end});
        // The adapter gets four callbacks: a no-op for meet categories, the add-board tap, banner
        // taps, and item taps with their position; an item whose Feed holds no Board is ignored.
        this.adapter = new FeedAdapter(this, IgnoreMeetCategory.INSTANCE, () -> {
            openAddBoard();
            return Unit.INSTANCE;
        }, (banner) -> {
            handleBannerEvent((BannerViewDTO) banner);
            return Unit.INSTANCE;
        }, (index, data) -> {
            Board board = ((Feed) data).getBoard();
            if (board != null) {
                openBoardDetail((Integer) index, board);
            }

            return Unit.INSTANCE;
        });
        // XOR with true negates, so count views are hidden for every category except the hot one.
        if (category != null && (category.isHotCategory() ^ true)) {
            FeedAdapter feedAdapter = this.adapter;
            if (feedAdapter != null) {
                feedAdapter.hideCountViews();
            }
        }

        ((RecyclerView) this.findCachedView(id.recycler_view)).hasFixedSize();
        // Kept in a field so the scroll listener can read child counts and the last visible
        // position.
        this.layoutManager = new LinearLayoutManager(this);
        ((RecyclerView) this.findCachedView(id.recycler_view)).setLayoutManager(this.layoutManager);
        ((RecyclerView) this.findCachedView(id.recycler_view)).setAdapter(this.adapter);
        ((RecyclerView) this.findCachedView(id.recycler_view)).addOnScrollListener(this.scrollListener);
        ((FloatingActionButton) this.findCachedView(id.fab_add_board)).setOnClickListener((view) -> {
            BoardCategoryActivity.this.openAddBoard();
        });
    }

    /**
     * Requests the next page when the list is scrolled close to its end.
     */
    private RecyclerView.OnScrollListener scrollListener= new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            RecyclerView.LayoutManager manager = BoardCategoryActivity.this.layoutManager;
            Integer childCount = manager != null ?  Integer.valueOf(manager.getChildCount()) : null;
            Intrinsics.checkNotNull(childCount);
            int visibleItems = childCount.intValue();
            manager = BoardCategoryActivity.this.layoutManager;
            Integer itemCount = manager != null ? Integer.valueOf(manager.getItemCount()) : null;
            Intrinsics.checkNotNull(itemCount);
            int totalItems = itemCount.intValue();
            LinearLayoutManager linearManager = BoardCategoryActivity.this.layoutManager;
            Integer lastVisible = linearManager != null ? Integer.valueOf(linearManager.findLastVisibleItemPosition()) : null;
            Intrinsics.checkNotNull(lastVisible);
            int pastVisibleItems = lastVisible.intValue();
            // Example: 30 items, 8 children on screen and last visible position 22 give 8 + 22 =
            // 30 >= 30, so a load starts a few rows before the real end. totalItems >= 30 keeps a
            // short first page from asking for more, and pastVisibleItems >= 0 excludes the -1
            // returned when nothing is visible.
            if (!BoardCategoryActivity.this.loading && !BoardCategoryActivity.this.reachedEnd && visibleItems + pastVisibleItems >= totalItems && pastVisibleItems >= 0 && totalItems >= 30) {
                BoardCategoryActivity.this.startLoad();
            }

        }
    };

    /**
     * The adapter is not cleared here; the first page's response calls markReset before appending.
     */
    private void refresh(boolean showLoading) {
        this.reachedEnd = false;
        this.lastBoardId = 0L;
        FeedCategory currentCategory = this.category;
        Intrinsics.checkNotNull(currentCategory);
        // The hot list is fetched without a category code; every other category goes through
        // loadBoardList.
        if (currentCategory.isHotCategory()) {
            this.loadHotList(showLoading);
        } else {
            this.loadBoardList(showLoading);
        }

    }

    private void loadHotList(boolean showLoadingView) {
        if (showLoadingView) {
            this.showLoading();
        }

        // Compared on completion to stretch the loading state to 600 ms.
        this.requestStartTime = System.currentTimeMillis();
        Disposable d = SisApp.Companion.getBoardService().getListHot(this.lastBoardId, 30).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((resp) -> {
            List list = resp.getList();
            if (list != null) {
                    // A page shorter than 30 is taken as the last one.
                    if (list.size() < 30) {
                        BoardCategoryActivity.this.reachedEnd = true;
                    }

                    // A cursor still at 0 means this response answers a refresh, so only first
                    // pages reset the adapter and decide whether the empty view shows.
                    if (BoardCategoryActivity.this.lastBoardId == 0L) {
                        FeedAdapter feedAdapter = BoardCategoryActivity.this.adapter;
                        if (feedAdapter != null) {
                            feedAdapter.markReset();
                        }

                        if (list.isEmpty()) {
                            BoardCategoryActivity.this.showEmptyView();
                        } else {
                            BoardCategoryActivity.this.hideEmptyView();
                        }
                    }

                    if (!list.isEmpty()) {
                        // The last board's id becomes the cursor; a null id leaves it unchanged,
                        // so the next request reuses the same start id.
                        Long lastId = ((Board) CollectionsKt.last(list)).getId();
                        if (lastId != null) {
                            long boardId = lastId;
                            BoardCategoryActivity.this.lastBoardId = boardId;
                        }
                    }


                    FeedAdapter feedAdapter = BoardCategoryActivity.this.adapter;
                    if (feedAdapter != null) {
                        BannerViewDTO banner = resp.getBanner();
                        Iterable boards = (Iterable) list;
                        // Each Board is wrapped in a Feed with type 0 and no third value; the list
                        // is presized from the page size.
                        Collection feeds = new ArrayList(CollectionsKt.collectionSizeOrDefault(boards, 10));
                        Iterator iterator = boards.iterator();

                        while (iterator.hasNext()) {
                            Object item = iterator.next();
                            Board board = (Board) item;
                            Feed feed = new Feed(0, board, null);
                            feeds.add(feed);
                        }

                        List feedList = CollectionsKt.toList(feeds);
                        // The response's banner is passed along with every page, not only the
                        // first.
                        feedAdapter.appendFeeds(banner, feedList);
                    }
            }

            long stamp = System.currentTimeMillis() - BoardCategoryActivity.this.requestStartTime;
            // Example: a reply after 250 ms waits 350 ms more for 600 in total; one after 900 ms
            // still waits 100 ms.
            long delay = stamp < 600L ? 600L - stamp : 100L;
            (new Handler(Looper.getMainLooper())).postDelayed(() -> {
                BoardCategoryActivity.this.stopRefreshing();
                UpdateViewType.FEED.updateLastLoadTimestamp();
                BoardCategoryActivity.this.hideLoading();
                // Clearing loading only after the delay keeps the scroll listener from firing
                // another load during it.
                BoardCategoryActivity.this.loading = false;
            }, delay);
        }, (error) -> {
            // On error the indicators clear at once; the cursor and reachedEnd stay as they were,
            // so scrolling can retry the same page.
            BoardCategoryActivity.this.stopRefreshing();
            BoardCategoryActivity.this.hideLoading();
            BoardCategoryActivity.this.loading = false;
            Intrinsics.checkNotNull(error);
            if (!BoardCategoryActivity.this.handleError(error)) {
                error.printStackTrace();
            }

        });
        // Registers the subscription with BaseActivity.
        this.addDisposable(d);
    }

    /**
     * Same flow as loadHotList, but the request also carries the category code.
     */
    private void loadBoardList(boolean showLoadingView) {
        if (showLoadingView) {
            this.showLoading();
        }

        this.requestStartTime = System.currentTimeMillis();
        BoardService service = SisApp.Companion.getBoardService();
        // The cursor is read before the request, so a response that arrives later does not change
        // what this call asked for.
        long startId = this.lastBoardId;
        FeedCategory currentCategory = this.category;
        Intrinsics.checkNotNull(currentCategory);
        Disposable d = service.getList(startId, currentCategory.getCode(), 30).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((resp) -> {
            List list = resp.getList();
            if (list != null) {
                if (list.size() < 30) {
                    BoardCategoryActivity.this.reachedEnd = true;
                }

                if (BoardCategoryActivity.this.lastBoardId == 0L) {
                    FeedAdapter feedAdapter = BoardCategoryActivity.this.adapter;
                    if (feedAdapter != null) {
                        feedAdapter.markReset();
                    }

                    if (list.isEmpty()) {
                        BoardCategoryActivity.this.showEmptyView();
                    } else {
                        BoardCategoryActivity.this.hideEmptyView();
                    }
                }

                if (!list.isEmpty()) {
                    Long lastId = ((Board) CollectionsKt.last(list)).getId();
                    if (lastId != null) {
                        long boardId = lastId;
                        BoardCategoryActivity.this.lastBoardId = boardId;
                    }
                }

                FeedAdapter feedAdapter = BoardCategoryActivity.this.adapter;
                if (feedAdapter != null) {
                    BannerViewDTO banner = resp.getBanner();
                    Iterable boards = (Iterable) list;
                    Collection feeds = new ArrayList(CollectionsKt.collectionSizeOrDefault(boards, 10));
                    Iterator iterator = boards.iterator();

                    while (iterator.hasNext()) {
                        Object item = iterator.next();
                        Board board = (Board) item;
                        Feed feed = new Feed(0, board, null);
                        feeds.add(feed);
                    }

                    List feedList = CollectionsKt.toList(feeds);
                    feedAdapter.appendFeeds(banner, feedList);
                }
            }

            long stamp = System.currentTimeMillis() - BoardCategoryActivity.this.requestStartTime;
            long delay = stamp < 600L ? 600L - stamp : 100L;
            (new Handler(Looper.getMainLooper())).postDelayed(() -> {
                BoardCategoryActivity.this.stopRefreshing();
                UpdateViewType.FEED.updateLastLoadTimestamp();
                BoardCategoryActivity.this.hideLoading();
                BoardCategoryActivity.this.loading = false;
            }, delay);

        }, (error) -> {
            BoardCategoryActivity.this.stopRefreshing();
            BoardCategoryActivity.this.hideLoading();
            BoardCategoryActivity.this.loading = false;
            Intrinsics.checkNotNull(error);
            if (!BoardCategoryActivity.this.handleError(error)) {
                error.printStackTrace();
            }

        });
        this.addDisposable(d);
    }

    private void startLoad() {
        // Marked before the request so scroll events arriving meanwhile do not start a second
        // load.
        this.loading = true;
        FeedCategory currentCategory = this.category;
        Intrinsics.checkNotNull(currentCategory);
        if (currentCategory.isHotCategory()) {
            this.loadHotList(true);
        } else {
            this.loadBoardList(true);
        }

    }

    private void showEmptyView() {
        // Visibility is changed only when it differs from the target.
        if (((TextView) this.findCachedView(id.empty_view)).getVisibility() == View.GONE) {
            ((TextView) this.findCachedView(id.empty_view)).setVisibility(View.VISIBLE);
        }

    }

    private void hideEmptyView() {
        if (((TextView) this.findCachedView(id.empty_view)).getVisibility() == View.VISIBLE) {
            ((TextView) this.findCachedView(id.empty_view)).setVisibility(View.GONE);
        }

    }

    private void openBoardDetail(int index, Board board) {
        // Stored before launching so a report result can point back at this list position.
        this.selectedIndex = index;
        Long boardId = board.getId();
        // Boards opened from the list must have an id.
        Intrinsics.checkNotNull(boardId);
        this.openBoardView(boardId);
    }

    /**
     * First performs the banner's action, then logs the tap for every type except NONE, provided
     * the category has a code.
     */
    private void handleBannerEvent(BannerViewDTO event) {
        BannerEventType eventType = event.getEventType();
        switch (eventType) {
            case NONE:
                LogUtil.instance.logDebug("nothing to do");
                break;
            case BOARD:
                // For board banners the event value is parsed as a board id; a non-numeric value
                // throws NumberFormatException.
                this.openBoardView(Long.parseLong(event.getEventValue()));
                break;
            case INLINK:
                this.openWebPage(event.getEventValue());
                break;
            case OUTLINK:
                this.openInBrowser(event.getEventValue());
        }

        FeedCategory currentCategory = this.category;
        // Logging needs a category code, so without one only the action above takes place.
        if (currentCategory == null || currentCategory.getCode() == null) {
            return;
        }

        String category = currentCategory.getCode();
        switch (event.getEventType()) {
            case NONE:
                LogUtil.instance.logDebug("nothing to do");
                break;
            case BOARD:
            case INLINK:
            case OUTLINK:
                // The log pairs the banner's key with the current category code.
                this.logBannerEvent(new BannerEventLogDTO(event.getKey(), category));
                break;
        }
    }

    private void openAddBoard() {
        FeedCategory currentCategory = this.category;
        Intrinsics.checkNotNull(currentCategory);
        // Ordinary categories open the add screen preset with this category; notice and hot
        // categories fall through to a plain intent with no category.
        if (!currentCategory.isNoticeCategory()) {
            currentCategory = this.category;
            Intrinsics.checkNotNull(currentCategory);
            if (!currentCategory.isHotCategory()) {
                ActivityResultLauncher launcher = this.activityResultLauncher;

                BoardAddActivity.Companion companion = BoardAddActivity.Companion;
                Context context = this;
                FeedCategory addCategory = this.category;
                Intrinsics.checkNotNull(addCategory);
                launcher.launch(companion.createIntent(context, addCategory));
                return;
            }
        }

        ActivityResultLauncher launcher = this.activityResultLauncher;

        launcher.launch(new Intent(this, BoardAddActivity.class));
    }

    /**
     * Handles only RESULT_OK (-1) and checks each extra on its own, so a result with several flags
     * can trigger more than one refresh.
     */
    private void registerResultLauncher() {
        ActivityResultLauncher activityLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public final void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == -1) {
                    Intent data = result.getData();
                    boolean shouldRefresh = data != null ? data.getBooleanExtra("is_profile_block", false) : false;
                    if (shouldRefresh) {
                        BoardCategoryActivity.this.refresh(true);
                    }

                    data = result.getData();
                    shouldRefresh = data != null ? data.getBooleanExtra("extra.action.DATA_REFRESH", false) : false;
                    if (shouldRefresh) {
                        BoardCategoryActivity.this.refresh(true);
                    }

                    data = result.getData();
                    // A board id in the result reloads without the loading view and then opens
                    // that board.
                    long extraIdx = data != null ? data.getLongExtra("extra.action.DATA_REFRESH_WITH_BOARD_IDX", -1L) : -1L;
                    if (extraIdx != -1L) {
                        BoardCategoryActivity.this.refresh(false);
                        BoardCategoryActivity.this.openBoardView(extraIdx);
                    }

                    data = result.getData();
                    // A meet id only triggers a quiet reload.
                    extraIdx = data != null ? data.getLongExtra("extra.action.DATA_REFRESH_WITH_MEET_IDX", -1L) : -1L;
                    if (extraIdx != -1L) {
                        BoardCategoryActivity.this.refresh(false);
                    }

                    data = result.getData();
                    boolean reportCompleted = data != null ? data.getBooleanExtra("extra_reporting_complete", false) : false;

                    if (reportCompleted) {
                        FeedAdapter feedAdapter = BoardCategoryActivity.this.adapter;
                        if (feedAdapter != null) {
                            // Uses the position saved by openBoardDetail; it stays -1 if no board
                            // was opened from the list.
                            feedAdapter.refreshBlocked(BoardCategoryActivity.this.selectedIndex);
                        }
                    }
                }
            }
        });
        this.activityResultLauncher = activityLauncher;
    }

    /**
     * Opens the board detail screen with the id under "extra_view_idx"; its result returns to the
     * shared launcher callback.
     */
    private void openBoardView(long idx) {
        Intent intent = new Intent(this, BoardViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("extra_view_idx", idx);
        intent.putExtras(bundle);
        ActivityResultLauncher launcher = this.activityResultLauncher;

        launcher.launch(intent);
    }

    private void stopRefreshing() {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) this.findCachedView(id.swipe_refresh);
        // A null layout is treated as not refreshing.
        boolean refreshing = layout != null ? layout.isRefreshing() : false;
        if (refreshing) {
            ((SwipeRefreshLayout) this.findCachedView(id.swipe_refresh)).setRefreshing(false);
        }

    }

    /**
     * Only successful lookups are cached; an id that findViewById cannot resolve is searched again
     * on every call and yields null.
     */
    public View findCachedView(int viewId) {
        Map cache = this.viewCache;
        View view = (View) cache.get(viewId);
        if (view == null) {
            view = this.findViewById(viewId);
            if (view != null) {
                cache.put(viewId, view);
            } else {
                view = null;
            }
        }

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button behaves like back.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds intents carrying the two extras that readCategoryFromIntent reads; both must be
     * non-empty for the screen to open its list.
     */
    public static final IntentFactory FACTORY= new IntentFactory((DefaultConstructorMarker) null);

    public static final class IntentFactory {
        private IntentFactory() {
        }

        public final Intent createIntent(Context context, FeedCategory category) {
            Intent intent = new Intent(context, BoardCategoryActivity.class);
            intent.putExtra("extra.feed.category.code", category.getCode());
            intent.putExtra("extra.feed.category.name", category.getName());
            return intent;
        }

        public IntentFactory(DefaultConstructorMarker marker) {
            this();
        }
    }
}
