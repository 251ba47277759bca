/*
 * Shows the home feed: a RecyclerView of boards paged by the id of the last loaded board, plus
 * feed categories and today's meets, with pull-to-refresh and scroll-triggered paging. reloadData
 * resets the paging state and starts three Rx requests in parallel, and their results reach the
 * adapter on the main thread. loadBoards results go through onBoardsLoaded, which appends the page
 * and schedules onRefreshFinished to clear the loading flag. The scroll listener calls loadMore
 * only while that flag is clear and the last page has not been seen. Screens opened through
 * activityResultLauncher report back through handleActivityResult, which may reload the list or
 * open another screen; the launcher is registered in onCreateView, before anything can launch it.
 */
package com.dormetro.android.ui.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.base.BaseActivity
import app.base.BaseFragment
import app.feed.FeedAdapter
import app.ui.getSerializable
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.dormetro.android.GuideUrls
import com.dormetro.android.R
import com.dormetro.android.SisApp
import com.dormetro.android.data.BannerEventLogDTO
import com.dormetro.android.data.BannerViewDTO
import com.dormetro.android.data.Board
import com.dormetro.android.data.Feed
import com.dormetro.android.data.FeedCategory
import com.dormetro.android.data.FeedCategoryKt
import com.dormetro.android.data.Meet
import com.dormetro.android.data.UpdateViewType
import com.dormetro.android.enumtype.BannerEventType
import com.dormetro.android.enumtype.MeetCategory
import com.dormetro.android.network.data.response.BoardResponse
import com.dormetro.android.network.data.response.FeedCategoryResponse
import com.dormetro.android.network.data.response.MeetResponse
import com.dormetro.android.ui.board.BoardAddActivity
import com.dormetro.android.ui.board.BoardCategoryActivity
import com.dormetro.android.ui.board.BoardViewActivity
import com.dormetro.android.ui.common.WebActivity
import com.dormetro.android.ui.main.view.PlaceSwipeRefreshLayout
import com.dormetro.android.ui.meet.MeetAddActivity
import com.dormetro.android.ui.meet.MeetCategoryActivity
import com.dormetro.android.ui.meet.MeetViewActivity
import com.dormetro.android.utils.AnalyticsUtils.instance as AnalyticsUtils
import com.dormetro.android.utils.AppPref.instance as AppPref
import com.dormetro.android.utils.LogUtil.instance as LogUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * 홈탭 레이아웃을 정의한다.
 * 무한 스크롤 영역을 정의한다.
 */
class FeedFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Created in onViewCreated; the scroll listener dereferences its counts with !!, so it must be
     * set before any scroll event arrives.
     */
    private var layoutManager: LinearLayoutManager? = null
    private var adapter: FeedAdapter? = null
    /**
     * Built by onCategoriesLoaded with an ALL entry in front; it stays null until the first
     * successful response, and until then tapping the all-category entry opens nothing.
     */
    private var categories: List<FeedCategory>? = null
    /**
     * Set when a page returns fewer than 30 boards; cleared by reloadData and onDetach so paging
     * can start again.
     */
    private var reachedEnd = false
    private var loading = false
    /**
     * Cursor for getListHome: 0 asks for the first page, and afterwards it holds the id of the
     * last board received.
     */
    private var lastBoardId: Long = 0
    /**
     * Timestamp taken when a board request starts, so onBoardsLoaded can keep the loading screen
     * up for at least 600 ms.
     */
    private var loadStartTime: Long = 0
    /**
     * Assigned in registerResultLauncher from onCreateView; launching before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activityResultLauncher: ActivityResultLauncher<Intent>

    /**
     * 스크롤 리스너
     *
     */
    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(rv, dx, dy)
            //화면에 보이는 항목 개수
            val cnt = layoutManager?.getChildCount()!!
            //전체 항목 개수
            val totalcnt = layoutManager?.getItemCount()!!
            //스크롤 마지막 인덱스
            val position = layoutManager?.findLastVisibleItemPosition()!!
            // loading is set before every request and cleared in onRefreshFinished or onLoadError, so
            // scroll events arriving while a page is in flight never start a second request.
            if (loading || reachedEnd) return
            //로딩중이 아니면서, 데이터 목록이 전체가 아니고, 보이는 목록이 데이터 목록에 1개 이하 차이로 남았을 때
            //총 페이지 1개 이하로 남았을 때
            if (cnt + position >= totalcnt && position >= 0 && totalcnt >= 30) {
                loadMore()
            }
        }
    }

    /**
     * 목록에서 선택한 항목의 인덱스
     *
     */
    private var lastFeedPosition = -1

    /**
     * ON BOARDING 페이지 열기
     *
     */
    private fun openWebPage() {
        // The guide page opens only until hideOnBoardingGuide has stored its flag, and hiding it
        // first means it is shown at most once.
        if (AppPref.shouldShowOnBoardingGuide()) {
            AppPref.hideOnBoardingGuide()
            val intent = Intent(activity, WebActivity::class.java)
            val bundle = Bundle()
            bundle.putString("extra_title", "")
            bundle.putString("extra_url", GuideUrls.onBoardingUrl())
            intent.putExtras(bundle)
            startActivity(intent)
        }
    }

    /**
     * 홈탭을 다시 읽어온다.
     *
     * @param showLoading 로딩 화면 표시 여부
     */
    private fun reloadData(showLoading: Boolean = false) {
        if (showLoading) {
            (activity as BaseActivity).showLoading()
        }
        // A zero cursor and a cleared end flag make loadBoards fetch the first page again. loading
        // goes up before the requests so scroll events cannot add a loadMore on top of the reload.
        lastBoardId = 0L
        reachedEnd = false
        loading = true

        // The adapter is marked before the three requests start. Their responses may arrive in any
        // order, each updating its own part of the adapter.
        adapter?.markReset()
        loadCategories()
        loadTodayMeets()
        loadBoards()
    } // end reloadData()

    /**
     * 목록을 추가로 가져온다.
     *
     */
    fun reload() = reloadData(true)

    /**
     * Unlike reloadData, it keeps lastBoardId, so the request continues from the last board of the
     * previous page. It shows the loading screen even when the scroll listener triggers it.
     */
    fun loadMore() {
        (activity as BaseActivity).showLoading()
        loading = true
        loadBoards()
    } // end loadMore()

    private fun registerResultLauncher() {
        // Every result from a screen started with this launcher, whatever its result code, is
        // passed to handleActivityResult.
        activityResultLauncher = registerForActivityResult<Intent, ActivityResult>(ActivityResultContracts.StartActivityForResult(),
            ActivityResultCallback<ActivityResult> { result: ActivityResult ->
                handleActivityResult(
                    result
                )
            })
    } // end registerResultLauncher()

    /**
     * Only RESULT_OK is handled, and each extra is checked on its own. One result can therefore
     * trigger several actions; for example, DATA_REFRESH together with a board idx reloads twice
     * and then opens that board.
     */
    private fun handleActivityResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            // The raw extra is checked before the typed lookup, so a result without a category
            // skips the cast entirely.
            if (result.data != null && (result.data!!.getSerializableExtra("extra.move.feed.category") != null)) {
                val category = result.data!!.getSerializable(
                    "extra.move.feed.category",
                    FeedCategory::class.java
                ) as FeedCategory?
                if (category != null) {
                    openCategory(category)
                }
            }
            //when status blocked
            if (result.data != null && result.data!!.getBooleanExtra("is_profile_block", false)) {
                reloadData(true)
            }
            if (result.data != null && result.data!!.getBooleanExtra("extra.action.DATA_REFRESH", false)) {
                reloadData(true)
            }
            //when create new board
            if (result.data != null) {
                val idx = result.data!!.getLongExtra("extra.action.DATA_REFRESH_WITH_BOARD_IDX", -1)
                // -1 is the default returned when the extra is absent, so only a real board id
                // reloads the list and opens the board.
                if (idx != -1L) {
                    reloadData(true)
                    openBoardView(idx)
                }
            }
            //when create new meet
            if (result.data != null) {
                val idx = result.data!!.getLongExtra("extra.action.DATA_REFRESH_WITH_MEET_IDX", -1)
                if (idx != -1L) {
                    reloadData(true)
                    openMeetView(idx)
                }
            }
            //when finished report board, remove board and refresh list
            if (result.data != null && result.data!!.getBooleanExtra("extra_reporting_complete", false)) {
                // Uses the position stored by openFeed. If no feed was opened since the fragment
                // was created, the position is still -1.
                adapter?.refreshBlocked(lastFeedPosition)
            }
        }
    }

    /**
     * 프로파일 등록 안내를 숨기고 홈탭 목록을 표시한다.
     *
     */
    fun showList() {
        // Reverses showEmptyState. The safe calls make it do nothing when the fragment has no
        // view.
        view?.findViewById<LinearLayout>(R.id.profile_empty_layout)?.setVisibility(View.GONE)
        view?.findViewById<PlaceSwipeRefreshLayout>(R.id.feed_swipe_layout)?.setVisibility(View.VISIBLE)
        view?.findViewById<FloatingActionButton>(R.id.board_add_button)?.setVisibility(View.VISIBLE)
    } // end showList()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Registration happens here, so it runs again each time the view is created.
        registerResultLauncher()
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_feed, container, false)
    } // end onCreateView()

    override fun onDetach() {
        super.onDetach()
        val rv = view?.findViewById<RecyclerView>(R.id.feed_recycler_view)
        rv?.removeOnScrollListener(scrollListener)
        // Resetting the cursor and end flag makes the next attach start from the first page.
        lastBoardId = 0L
        reachedEnd = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val rv = requireView().findViewById<RecyclerView>(R.id.feed_recycler_view)

        rv.hasFixedSize()

        layoutManager = LinearLayoutManager(activity)
        rv.layoutManager = layoutManager
        // The lambdas route adapter taps back to this fragment's navigation methods; the one
        // without arguments here starts meet creation with the COFFEE category.
        adapter = FeedAdapter(
            activity as Context,
            { category: MeetCategory -> onMeetCategoryClick(category) },
            { openBoardAdd() },
            { banner: BannerViewDTO -> handleBanner(banner) },
            { position: Int, feed: Feed ->
                openFeed(position, feed)
            },
            { category: FeedCategory -> openCategory(category) },
            {
                launchMeetAdd(
                    MeetCategory.COFFEE
                )
            },
            { meet: Meet -> openMeet(meet) }
        )
        rv.setAdapter(adapter)
        // The listener is added after the adapter is set, and it only pages once layoutManager
        // reports items.
        rv.addOnScrollListener(scrollListener)

        val fab = requireView().findViewById<FloatingActionButton>(R.id.board_add_button)
        fab.setOnClickListener(View.OnClickListener { this.onFabClick(it) })

        val swipeRefresh = requireView().findViewById<PlaceSwipeRefreshLayout>(R.id.feed_swipe_layout)
        swipeRefresh.setOnRefreshListener(this)
        swipeRefresh.setColorSchemeResources(R.color.refresh_primary, R.color.refresh_secondary, R.color.refresh_accent)

        val btnProfile = requireView().findViewById<Button>(R.id.profile_register_button)
        btnProfile.setOnClickListener(View.OnClickListener { this.onProfileButtonClick(it) })

        // With the lock enabled the feed loads and the guide page may open; otherwise the
        // profile-register empty state replaces the list and the FAB.
        if ((activity as BaseActivity).isLockEnabled()) {
            openWebPage()
            val feedSwipeLayout = requireView().findViewById<PlaceSwipeRefreshLayout>(R.id.feed_swipe_layout)
            // post delays the first load until the swipe layout has been attached and laid out;
            // loadOnStart then reloads with the loading screen shown.
            feedSwipeLayout.post(Runnable { this.loadOnStart() })
            fab.visibility = View.VISIBLE
        } else {
            showEmptyState()
        }
    } // end onViewCreated()

    private fun loadOnStart() {
        LogUtil.logDebugWithTag("MeetFragment", "onViewCreated, meetAddSwipeLayout.post call..  - call firstLoadListData")
        reloadData(true)
    }

    /**
     * ON REFRESH
     *
     */
    override fun onRefresh() {
        // No loading dialog here, because the swipe spinner already shows progress until
        // stopRefreshing clears it.
        reloadData()
    }

    /**
     * OPEN BOARD ADD
     *
     */
    fun openBoardAdd() {
        // Started through the launcher, so the new board's id in DATA_REFRESH_WITH_BOARD_IDX
        // reaches handleActivityResult, which reloads and opens it.
        if ((activity as BaseActivity).isLockEnabled()) {
            activityResultLauncher.launch(Intent(activity, BoardAddActivity::class.java))
        } else {
            (activity as MainActivity).showToast(resources.getString(R.string.profile_empty_msg))
        }
    }

    fun onMeetCategoryClick(category: MeetCategory) {
        // Same lock gate as openBoardAdd; the quick-button analytics event is logged only when
        // meet creation really starts.
        if ((activity as BaseActivity).isLockEnabled()) {
            AnalyticsUtils.logMeetQuickButton(category)
            launchMeetAdd(category)
        } else {
            (activity as MainActivity).showToast(resources.getString(R.string.profile_empty_msg))
        }
    }

    private fun onFabClick(v: View) {
        openBoardAdd()
    }

    private fun onProfileButtonClick(v: View) {
        (activity as MainActivity).startProfileRegister()
    }

    private fun openBoard(board: Board) {
        openBoardView(board.id!!)
    }

    private fun openMeet(meet: Meet) {
        openMeetView(meet.id!!)
    }

    /**
     * Meet and plain board categories open with startActivity, so their results never reach
     * handleActivityResult. The all-category list goes through the launcher, so a category chosen
     * there (extra.move.feed.category) comes back into this method.
     */
    private fun openCategory(category: FeedCategory) {
        if (category.isMeetCategory()) {
            activity?.let { startActivity(MeetCategoryActivity.launcher.createIntent(it, category)) }
        } else if (category.isAllCategory()) {
            activity?.let { act ->
                categories?.let { activityResultLauncher.launch(FeedCategoryListActivity.Launcher.createIntent(act, it, 0)) }
            }
        } else {
            activity?.let { startActivity(BoardCategoryActivity.FACTORY.createIntent(it, category)) }
        }

    }

    private fun openFeed(position: Int, feed: Feed) {
        lastFeedPosition = position
        // onBoardsLoaded builds every feed as Feed(0, board, null), so type 0 opens the board; any
        // other type is treated as a meet.
        if (feed.type == 0) {
            openBoard(feed.board!!)
        } else {
            openMeet(feed.meet!!)
        }
    }

    /**
     * 게시판 카테고리 목록을 읽어온다.
     *
     */
    private fun loadCategories() {
        // Failures are dropped by ignoreCategoryError, leaving the previous categories in place.
        // The subscription is handed to the host activity through addDisposable.
        val baseActivity = activity as BaseActivity
        val disposable = SisApp.getBoardService().feedAllCategory
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ resp: FeedCategoryResponse -> this.onCategoriesLoaded(resp) }) { err: Throwable ->
                this.ignoreCategoryError(
                    err
                )
            }
        baseActivity.addDisposable(disposable)
    } // end loadCategories()

    /**
     * 에러가 발생한 경우에는 화면에 표시하지 않는다.
     * @param t 에러
     */
    @Suppress("unused")
    private fun ignoreCategoryError(t: Throwable) {
    }

    /**
     * 게시판 카테고리 목록을 처리한다.
     *
     * @param resp 응답객체
     */
    private fun onCategoriesLoaded(resp: FeedCategoryResponse) {
        if (resp.isSuccess) {
            val findCategories = resp.feedCategory
            if (findCategories != null) {

                //ALL 카테고리를 최상단에 넣고, 리스트를 replace 한다.

                val copyToList: MutableList<FeedCategory> = mutableListOf(FeedCategory(FeedCategoryKt.CODE_ALL, ""))

                // Example: a response of [A, B] becomes [ALL, A, B]; toList stores a read-only
                // snapshot, not the mutable builder.
                copyToList.addAll(findCategories)
                this.categories = copyToList.toList()
                adapter?.let {
                    it.setFeedCategories(categories!!)
                }
            }
        }

    } // end onCategoriesLoaded()

    /**
     * 게시판 목록을 읽어온다.
     *
     */
    private fun loadBoards() {
        // Taken before the request, so the measured time includes both the network call and the
        // main-thread hop.
        loadStartTime = System.currentTimeMillis()
        val baseActivity = activity as BaseActivity
        // The page size 30 must match the checks in onBoardsLoaded and in the scroll listener, or
        // paging stops early or never ends.
        val disposable = SisApp.getBoardService().getListHome(lastBoardId, 30)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ resp: BoardResponse -> this.onBoardsLoaded(resp) }) { err: Throwable ->
                this.onLoadError(
                    err
                )
            }
        baseActivity.addDisposable(disposable)
    } // end loadBoards()

    /**
     * 게시판 목록을 읽어온 응답 객체를 처리한다.
     *
     * @param resp 응답 객체
     */
    private fun onBoardsLoaded(resp: BoardResponse) {
        if (resp.isSuccess) {
            val boardList = resp.list
            if (boardList != null) {
                // Exactly 30 items leaves reachedEnd false, so one more request can come back
                // empty; that empty page sets the flag and leaves the cursor unchanged.
                if (boardList.size < 30) {
                    reachedEnd = true
                }
                // Pages are keyed by the id of the last element of each page; the next getListHome
                // call passes this value. An empty page leaves it as it was.
                boardList.lastOrNull()?.id?.let { this.lastBoardId = it.toLong() }
                // The banner and the boards, each wrapped as a type-0 feed, are appended together;
                // after a reload the adapter was already marked reset in reloadData.
                adapter?.appendFeeds(resp.banner, boardList.map { item -> Feed(0, item, null) }.toList())
                val home = activity as MainActivity
                // This cast assumes the host activity is MainActivity; any other host throws
                // ClassCastException.
                home.loadHomeState()
            }
        }

        // 최소 600ms 동안 로딩 화면을 표시한다.
        val now = System.currentTimeMillis()
        val procTime = now - loadStartTime
        // Example: a 250 ms request waits another 350 ms, so the loading screen lasts 600 ms in
        // total; a 900 ms request waits only 100 ms more.
        val delay: Long = if (procTime < 600) 600 - procTime else 100

        // Scheduled on both success and failure, so loading is always cleared. The handler is not
        // tied to the view, which is why onRefreshFinished reaches the view and activity only
        // through safe calls.
        Handler(Looper.getMainLooper()).postDelayed({ this.onRefreshFinished() }, delay)
        // On failure nothing is appended and the cursor stays, so the next loadMore repeats the
        // same page.
        if (!resp.isSuccess) {
            if (resp.resultMessage != null) {
                (activity as BaseActivity).showAlert(resp.resultMessage)
            }
        }
    } // end onBoardsLoaded()

    /**
     * Runs after the delay set in onBoardsLoaded. loading is cleared last, so paging resumes only
     * after the spinner and the loading screen are gone.
     */
    private fun onRefreshFinished() {
        stopRefreshing()
        UpdateViewType.FEED.updateLastLoadTimestamp()
        (activity as? BaseActivity)?.hideLoading()
        loading = false
    }

    /**
     * 게시판 읽기 에러 발생 시 로딩 화면을 닫고 에러를 처리한다.
     *
     * @param err 에러 객체
     */
    private fun onLoadError(err: Throwable) {
        // Unlike the success path, the spinner, loading flag and loading screen are cleared at
        // once, without the 600 ms minimum. handleError returning false means the activity did not
        // handle the error, and only then is the stack trace printed.
        stopRefreshing()
        loading = false
        (activity as BaseActivity).hideLoading()
        if (!(activity as BaseActivity).handleError(err)) {
            err.printStackTrace()
        }
    } // end onLoadError()

    // on banner click
    private fun handleBanner(dto: BannerViewDTO) {
        // The first when navigates and the second logs a banner event with the "HOME" source; only
        // INLINK, OUTLINK and BOARD are logged, and NONE just writes a debug line.
        when (dto.eventType) {
            BannerEventType.INLINK -> (activity as BaseActivity).openWebPage(dto.eventValue)
            BannerEventType.OUTLINK -> (activity as BaseActivity).openInBrowser(dto.eventValue)
            // For BOARD the event value is parsed as a board id; a non-numeric value makes toLong
            // throw NumberFormatException.
            BannerEventType.BOARD -> openBoardView(dto.eventValue.toLong())
            BannerEventType.NONE -> LogUtil.logDebug("nothing to do")
            else -> {}
        }

        when (dto.eventType) {
            BannerEventType.INLINK, BannerEventType.OUTLINK, BannerEventType.BOARD -> (activity as BaseActivity).logBannerEvent(
                BannerEventLogDTO(
                    dto.key, "HOME"
                )
            )

            BannerEventType.NONE -> LogUtil.logDebug("nothing to do")
            else -> {}
        }
    } // end handleBanner()

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if (isVisibleToUser) {
            //Activity 객체가 생성되어진 후에 기능이 동작되어야 하므로, activity 객체가 존재할 때만 명령이 수행되도록 한다.
            if (activity != null) {
                LogUtil.logDebugWithTag("MeetFragment", "setUserVisibleHint, activity is not null, isVisibleToUser : $isVisibleToUser")

                if ((activity as BaseActivity).isLockEnabled()) {
                    // The list reloads when the FEED type reports a reload is needed, or when the
                    // empty state is still showing even though the lock is now enabled; showList
                    // swaps the layouts back first.
                    if (UpdateViewType.FEED.requireReload() || requireView().findViewById<LinearLayout>(R.id.profile_empty_layout).visibility == View.VISIBLE) {
                        showList()
                        reloadData(true)
                    }
                } else {
                    showEmptyState()
                }
            } else { //딜레이를 줘서 다시 체크하도록 한다.
                // When activity is not yet attached, the check is retried once after 500 ms. The
                // retry does nothing if the fragment has no activity by then.
                Handler(Looper.getMainLooper()).postDelayed({ deferredVisibilityCheck(isVisibleToUser) }, 500)
            }
        }
    } // end setUserVisibleHint()

    private fun deferredVisibilityCheck(isVisibleToUser: Boolean) {
        LogUtil.logDebugWithTag("MeetFragment", "setUserVisibleHint, post delay, isVisibleToUser : $isVisibleToUser")

        // Returns at once if the fragment still has no host activity. Unlike the immediate path,
        // this path reloads without calling showList first.
        val host = activity as? BaseActivity ?: return
        if (host.isLockEnabled()) {
            if (UpdateViewType.FEED.requireReload() || requireView().findViewById<LinearLayout>(R.id.profile_empty_layout).visibility == View.VISIBLE) {
                reloadData(true)
            }
        } else {
            showEmptyState()
        }
    }

    /**
     * Started through the launcher, so results such as a finished report or a profile block come
     * back and can update the list.
     */
    private fun openBoardView(idx: Long) {
        val intent = Intent(activity, BoardViewActivity::class.java)
        val bundle = Bundle()
        bundle.putLong("extra_view_idx", idx)
        intent.putExtras(bundle)
        activityResultLauncher.launch(intent)
    }

    private fun launchMeetAdd(category: MeetCategory) {
        val intent = Intent(activity, MeetAddActivity::class.java)
        val bundle = Bundle()
        // The category travels as its ordinal, so the receiving screen must map it back with the
        // same MeetCategory order; reordering the enum changes which category arrives.
        bundle.putInt("extra_category_ordinal", category.ordinal)
        intent.putExtras(bundle)
        activityResultLauncher.launch(intent)
    }

    private fun openMeetView(idx: Long) {
        val intent = Intent(activity, MeetViewActivity::class.java)
        val bundle = Bundle()
        // Meet views read "extra_view_id", while board views use "extra_view_idx"; each target
        // screen expects its own key.
        bundle.putLong("extra_view_id", idx)
        intent.putExtras(bundle)
        activityResultLauncher.launch(intent)
    }

    /**
     * Shared by the success path, through onRefreshFinished, and the error path; it only stops a
     * spinner that is actually running.
     */
    private fun stopRefreshing() {
        val swipeRefreshLayout = view?.findViewById<PlaceSwipeRefreshLayout>(R.id.feed_swipe_layout)
        // view may be null once the fragment has been torn down, and then nothing is done.
        if (swipeRefreshLayout?.isRefreshing() == true) {
            swipeRefreshLayout?.setRefreshing(false)
        }
    }

    private fun showEmptyState() {
        // requireView throws IllegalStateException when there is no view, so this is only called
        // from points where the view exists.
        requireView().findViewById<LinearLayout>(R.id.profile_empty_layout).visibility = View.VISIBLE
        requireView().findViewById<PlaceSwipeRefreshLayout>(R.id.feed_swipe_layout).visibility = View.GONE
        requireView().findViewById<FloatingActionButton>(R.id.board_add_button).visibility = View.GONE
    }

    /**
     *
     * go to top of the list
     *
     */
    fun scrollToTop() {
        // Does nothing without a view or an adapter.
        val rv = view?.findViewById<RecyclerView>(R.id.feed_recycler_view)
            ?: return

        val feeds = adapter?.feeds ?: return
        // Example: with 90 loaded feeds the list jumps to the top, because a smooth scroll would
        // have to run through every row; with 20 it animates.
        if (feeds.size > 30) {
            //데이터가 기본 항목수준으로 많아진 상태. 아주 아래로 내려 갔을 수 있기 때문에 먼저 이동해 놓고 애니메이션을 한다.
            rv.scrollToPosition(0)
        } else {
            rv.smoothScrollToPosition(0)
        }
    }

    private fun loadTodayMeets() {
        val baseActivity = activity as BaseActivity
        // Runs alongside loadCategories and loadBoards, and its result only fills the today-meets
        // section.
        val disposable = SisApp.getMeetService().todayList
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response: MeetResponse -> onTodayMeetsLoaded(response) }
            ) { err: Throwable -> this.onTodayMeetsError(err) }
        baseActivity.addDisposable(disposable)

    }

    private fun onTodayMeetsLoaded(response: MeetResponse) {
        if (response.isSuccess) {
            val todayMeets = response.list
            // A successful response with a null list leaves whatever meets the adapter already
            // had.
            if (todayMeets != null) {
                adapter?.setTodayMeets(todayMeets)
            }
        }
    }

    private fun onTodayMeetsError(err: Throwable) {
        // Unlike the category error, a failure here clears the section with an empty list instead
        // of keeping old data.
        adapter?.setTodayMeets(emptyList<Meet>())
    }

    // end class FeedFragment

    companion object {
    } // end of companion object

}
