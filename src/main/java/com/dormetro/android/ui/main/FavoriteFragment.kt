/*
 * Shows two tabbed user grids: a paged list of users who liked the current user, and a favorites
 * list fetched in one request. Both are fetched through RxJava from the people service on an IO
 * thread, with results handled on the main thread. Which tab is active is held only in the
 * selected state of the like-me tab view; the loaders, the scroll handler and the visibility
 * routines all branch on it. Paging state (page, isLoading, isLastPage, firstPageLoaded) is shared
 * by the scroll listener, loadLikeMePage and bindLikeMeResponse, and reloadLikeMe resets it before
 * fetching page 0. UserAdapter surrounds the users with an optional guide header and a footer, and
 * blurs photos when its withoutGuide flag is false.
 */
package com.dormetro.android.ui.main

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseActivity
import com.dormetro.android.R
import com.dormetro.android.SisApp
import com.dormetro.android.data.User
import com.dormetro.android.enumtype.FirebaseAnalyticsParam
import com.dormetro.android.network.data.response.FavoritePeopleResponse
import com.dormetro.android.utils.AnalyticsUtils.instance as AnalyticsUtils
import com.dormetro.android.utils.AppPref.instance as AppPref
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_favorite.*
import app.ui.subscription.SubscriptionDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import jp.wasabeef.glide.transformations.BlurTransformation

/**
 * Must be hosted by a MainActivity, since most handlers cast activity to MainActivity or
 * BaseActivity without a check.
 */
class FavoriteFragment : Fragment() {

    /**
     * Declared as LinearLayoutManager but assigned the GridLayoutManager from setupViews; the
     * scroll listener reads its child and item counts.
     */
    private var likeMeLayoutManager: LinearLayoutManager? = null
    private var likeMeAdapter: UserAdapter? = null
    private var favAdapter: UserAdapter? = null

    /**
     * Total from the last like-me response, shown in the like-me tab label.
     */
    private var totalCount: Int = 0
    /**
     * Zero-based like-me page index, requested 10 at a time; page 0 replaces the adapter, later
     * pages append to it.
     */
    private var page: Int = 0
    /**
     * Set once a page returns fewer than 10 users, which stops scroll paging; only reloadLikeMe
     * clears it.
     */
    private var isLastPage: Boolean = false
    /**
     * Blocks overlapping like-me requests; set before the request and cleared on success, server
     * failure and error, after the delay on the delayed path.
     */
    private var isLoading: Boolean = false
    /**
     * Set only after page 0 binds; tryLoadMore refuses to advance until then, and no shown code
     * sets it back to false.
     */
    private var firstPageLoaded: Boolean = false
    /**
     * Mirrors response.subscriptions; starts false, so the first like-me adapter is built with the
     * guide header and blurred photos.
     */
    private var subscribed: Boolean = false

    private var subscribeDialog: SubscriptionDialog? = null

    /**
     * Start time of the current like-me request, used to keep the loading indicator up for at
     * least one second.
     */
    private var requestStartTime: Long = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Inflated without attaching; the fragment machinery adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_favorite, container, false) as ConstraintLayout
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    /**
     * Replaces the content with the loading placeholder when the fragment becomes visible and the
     * activity reports the lock as not enabled.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // activity is checked for null first because the visibility hint can be set before the
        // fragment is attached.
        if (isVisibleToUser && activity != null && !(activity as MainActivity).isLockEnabled()) {
            showLoadingState()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Order matters: tab selection is set first because the click handlers and isLikeMeTab read
     * it, and likeMeAdapter exists before the span lookup and the list use it.
     */
    private fun setupViews() {
        // 탭 초기 상태 설정: 좋아요 받은 목록 탭이 기본
        tab_store_like_me.isSelected = true
        tab_category_fav.isSelected = false

        // One dialog instance serves both the banner and the user-click entry points; dismissing
        // it reloads whichever tab is active.
        subscribeDialog =
            SubscriptionDialog().apply {
                onDismissCallback = { refreshCurrentTab() }
            }

        // 하단 구독 배너 클릭
        subscribe_banner_layout.setOnClickListener {
            AnalyticsUtils.logEventWithParam(
                "driving_subscribe_click",
                "referral",
                FirebaseAnalyticsParam.BTN_PEOPLE_LIKEME_BOTTOM.text,
            )
            // The referrer is set before show, so the dialog records which entry point opened it.
            subscribeDialog?.referrer = FirebaseAnalyticsParam.PEOPLE_LIKEME_BOTTOM.text
            subscribeDialog?.show(requireActivity().supportFragmentManager, "subscriptionsDialog")
        }

        // 좋아요 받은 목록 탭 클릭
        tab_store_like_me.setOnClickListener {
            // Clicking the already selected tab does nothing, which avoids a duplicate reload and
            // analytics event.
            if (isLikeMeTab()) return@setOnClickListener
            AnalyticsUtils.logEvent("people_likeme_view")

            tab_category_fav.isSelected = false
            tab_store_like_me.isSelected = true
            // showTabContent runs after the selection flips because it reads isLikeMeTab to pick
            // which list to show.
            showTabContent()
            reloadLikeMe()
        }

        // 즐겨찾기 목록 탭 클릭
        tab_category_fav.setOnClickListener {
            if (!isLikeMeTab()) return@setOnClickListener
            AnalyticsUtils.logEvent("people_fav_view")

            tab_store_like_me.isSelected = false
            tab_category_fav.isSelected = true
            showTabContent()
            loadFavorites()
        }

        // 초기 화면: 로그인 X
        if (!(activity as MainActivity).isLockEnabled()) {
            empty_state_layout.visibility = View.VISIBLE
            like_me_list.visibility = View.GONE
            subscribe_banner_layout.visibility = View.GONE
            empty_start_button.setOnClickListener {
                (activity as MainActivity).startProfileEdit()
            }
        }

        retry_button.setOnClickListener {
            (activity as MainActivity).startProfileEdit()
        }

        // 좋아요 받은 목록 설정
        likeMeAdapter = UserAdapter(ArrayList(), subscribed) { user ->
            onUserClicked(user)
        }
        like_me_list.hasFixedSize()
        // Two columns; the span lookup below decides how many columns each row type takes.
        likeMeLayoutManager = GridLayoutManager(activity, 2)
        like_me_list.layoutManager = likeMeLayoutManager
        (like_me_list.layoutManager as GridLayoutManager).spanSizeLookup =
            object : GridLayoutManager.SpanSizeLookup() {
                // User cells (type 1) take one column, while the footer (2) and guide (3) span
                // both. With the guide shown, position 0 fills a whole row and users then pair two
                // per row.
                override fun getSpanSize(position: Int): Int {
                    if (likeMeAdapter != null) {
                        if (likeMeAdapter!!.getItemViewType(position) == 1) {
                            return 1
                        }
                        if (likeMeAdapter!!.getItemViewType(position) == 2 ||
                            likeMeAdapter!!.getItemViewType(position) == 3
                        ) {
                            return 2
                        }
                    }
                    return -1
                }
            }
        like_me_list.adapter = likeMeAdapter
        // The scroll listener drives paging; see scrollListener and tryLoadMore.
        like_me_list.addOnScrollListener(scrollListener)
        like_me_list.addItemDecoration(SpacingDecoration())
    }

    /**
     * Built when the fragment is constructed, so it already exists when setupViews attaches it.
     */
    private val scrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrolled(
                recyclerView: RecyclerView,
                dx: Int,
                dy: Int,
            ) {
                super.onScrolled(recyclerView, dx, dy)
                // Favorites are fetched in one request, so only the like-me tab pages.
                if (!isLikeMeTab()) return

                val layoutManager = likeMeLayoutManager ?: return
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                // Holds the first visible position despite its name. Adding the visible count
                // gives the index just past the last visible row. Example: 10 users plus guide and
                // footer make 12 items; first visible 6 with 6 children gives 12 >= 12, so the
                // next page loads. The >= 0 test skips the case where no item is laid out yet.
                val lastVisibleItem = layoutManager.findFirstVisibleItemPosition()

                if (!isLoading && !isLastPage) {
                    if (visibleItemCount + lastVisibleItem >= totalItemCount && lastVisibleItem >= 0) {
                        tryLoadMore()
                    }
                }
            }
        }

    private fun tryLoadMore() {
        // 초기 로딩(page 0)이 완료되지 않았으면 페이지 넘기지 않음
        if (!firstPageLoaded) return
        if (isLoading) return

        // page is incremented before the request and is rolled back only when the request errors.
        // A page rejected by the server is therefore skipped on the next scroll.
        page++
        loadLikeMePage()
    }

    /**
     * Fetches the current page and binds it. On a server failure it shows the message; on an error
     * it rolls back page. isLoading is cleared in every handled outcome.
     */
    private fun loadLikeMePage() {
        if (isLoading) return
        isLoading = true
        requestStartTime = System.currentTimeMillis()
        (activity as BaseActivity).showLoading()

        // The page size of 10 here matches the size < 10 last-page test in bindLikeMeResponse.
        val disposable: Disposable =
            SisApp
                .getPeopleService()
                .getLikeMe(page, 10)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response ->
                        if (response == null) return@subscribe

                        if (response.isSuccess) {
                            val elapsed = System.currentTimeMillis() - requestStartTime
                            // Keeps the spinner up for at least one second. A 300 ms response is
                            // bound after 1000 - 300 = 700 ms; a 1500 ms response is bound at
                            // once.
                            if (elapsed < 1000) {
                                Handler(Looper.getMainLooper()).postDelayed({
                                    // The view may be destroyed during the delay; the loader and
                                    // flag are still released, but binding is skipped because the
                                    // synthetic view references would be null.
                                    if (view == null) {
                                        (activity as? BaseActivity)?.hideLoading()
                                        isLoading = false
                                        return@postDelayed
                                    }
                                    (activity as BaseActivity).hideLoading()
                                    bindLikeMeResponse(response)
                                    updateListVisibility()
                                    isLoading = false
                                    // Marking page 0 as loaded enables tryLoadMore for later
                                    // scrolls.
                                    if (page == 0) {
                                        firstPageLoaded = true
                                    }
                                }, 1000 - elapsed)
                            } else {
                                (activity as BaseActivity).hideLoading()
                                bindLikeMeResponse(response)
                                updateListVisibility()
                                isLoading = false
                                if (page == 0) {
                                    firstPageLoaded = true
                                }
                            }
                        } else {
                            (activity as BaseActivity).hideLoading()
                            (activity as MainActivity).showAlert(response.resultMessage!!)
                            // A non-success response leaves the list as it was, shows the server
                            // message and lets further loads run.
                            updateListVisibility()
                            isLoading = false
                        }
                    },
                    { e ->
                        (activity as BaseActivity).hideLoading()
                        // On a network or parse error the page advanced by tryLoadMore is undone,
                        // so the next scroll asks for the same page again; page 0 stays 0.
                        if (page > 0) page--
                        updateListVisibility()
                        isLoading = false
                        // handleError reports whether the activity dealt with the error; otherwise
                        // only the stack trace is printed.
                        if (!(activity as BaseActivity).handleError(e)) e.printStackTrace()
                    },
                )

        (activity as BaseActivity).addDisposable(disposable)
    }

    /**
     * Favorites have no paging. Each call builds a new adapter and resets the layout manager and
     * span lookup on cat_list.
     */
    private fun loadFavorites() {
        (activity as BaseActivity).showLoading()
        val disposable: Disposable =
            SisApp
                .getPeopleService()
                .favList
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response ->
                        (activity as BaseActivity).hideLoading()
                        // The adapter is built with withoutGuide true, so there is no header and
                        // photos are not blurred. Clicks open the profile with false. A null list
                        // leaves favAdapter null, which updateListVisibility shows as the empty
                        // category state.
                        if (response?.isSuccess!!) {
                            favAdapter =
                                response.list?.let {
                                    UserAdapter(it.toMutableList(), true) { user ->
                                        (activity as MainActivity).openProfileFromLike(user, false)
                                    }
                                }
                            cat_list.hasFixedSize()
                            // Three columns; users take one each and the footer (type 2) spans all
                            // three.
                            cat_list.layoutManager = GridLayoutManager(activity, 3)
                            (cat_list.layoutManager as GridLayoutManager).spanSizeLookup =
                                object : GridLayoutManager.SpanSizeLookup() {
                                    override fun getSpanSize(position: Int): Int {
                                        if (favAdapter != null &&
                                            favAdapter!!.getItemViewType(position) == 1
                                        ) {
                                            return 1
                                        }
                                        return if (favAdapter != null &&
                                            favAdapter!!.getItemViewType(position) == 2
                                        ) {
                                            3
                                        } else {
                                            -1
                                        }
                                    }
                                }
                            cat_list.adapter = favAdapter
                            // A SpacingDecoration is added to cat_list only once, since RecyclerView
                            // sums the offsets of all decorations.
                            if (cat_list.itemDecorationCount == 0) {
                                cat_list.addItemDecoration(SpacingDecoration())
                            }
                        } else {
                            (activity as MainActivity).showAlert(response.resultMessage!!)
                        }
                        // Runs on success and on server failure alike, so the list or its empty
                        // layout matches the adapter state.
                        updateListVisibility()
                    },
                    { error ->
                        (activity as BaseActivity).hideLoading()
                        updateListVisibility()
                        if (!(activity as BaseActivity).handleError(error)) error.printStackTrace()
                    },
                )
        (activity as BaseActivity).addDisposable(disposable)
    }

    /**
     * A user with an empty uid opens the subscription dialog with the profile referrer; any other
     * user opens the profile with true.
     */
    private fun onUserClicked(user: User) {
        if (user.uid.isEmpty()) {
            // uid가 없는 유저 -> 구독 유도
            AnalyticsUtils.logEventWithParam(
                "driving_subscribe_click",
                "referral",
                FirebaseAnalyticsParam.BTN_PEOPLE_LIKEME_PROFILE.text,
            )
            subscribeDialog?.referrer = FirebaseAnalyticsParam.PEOPLE_LIKEME_PROFILE.text
            subscribeDialog?.show(requireActivity().supportFragmentManager, "subscriptionsDialog")
            return
        }

        (activity as MainActivity).openProfileFromLike(user, true)
    }

    /**
     * Applies one like-me page. It updates the count and subscription flag, replaces or extends
     * the adapter, refreshes footer and guide flags, toggles the banner, relabels the tab and logs
     * an analytics event.
     */
    private fun bindLikeMeResponse(response: FavoritePeopleResponse) {
        totalCount = response.count
        subscribed = response.subscriptions
        response.list?.let { list ->
            if (list.size < 10) {
                isLastPage = true
            }
            // Page 0 gets a fresh adapter built with the latest subscribed flag, which drops any
            // earlier pages; later pages append to the existing adapter.
            if (page == 0) {
                likeMeAdapter = UserAdapter(list.toMutableList(), subscribed) { user ->
                    onUserClicked(user)
                }
                like_me_list.adapter = likeMeAdapter
            } else {
                likeMeAdapter?.addUsers(list)
            }
        }

        // These flags decide the footer height and whether the guide header and blur appear; they
        // are pushed on every page, including a response whose list is null.
        likeMeAdapter?.setEndReached(isLastPage)
        likeMeAdapter?.setWithoutGuide(subscribed)

        // The subscribe banner is shown only to unsubscribed users.
        if (subscribed) {
            if (subscribe_banner_layout.visibility == View.VISIBLE) {
                subscribe_banner_layout.visibility = View.GONE
            }
        } else {
            if (subscribe_banner_layout.visibility == View.GONE) {
                subscribe_banner_layout.visibility = View.VISIBLE
            }
        }

        // 개수 업데이트
        tab_store_like_me.text = formatCountLabel(totalCount)

        // Event parameters are all strings: the page index, the subscription state, the user id
        // and whether this was the last page.
        val params = Bundle()
        params.putString("page_cnt", page.toString())
        params.putString("subscribe_status", subscribed.toString())
        params.putString("uid", SisApp.getUserId())
        params.putString("last_page", isLastPage.toString())
        AnalyticsUtils.logEventWithParams("people_likeme_list", params)
    }

    /**
     * Caps the displayed count: 150 becomes the like_me label plus " 99+", and 42 becomes the
     * label plus " 42".
     */
    private fun formatCountLabel(count: Int): CharSequence {
        val prefix = getString(R.string.like_me) + " "
        return if (count > 99) {
            prefix + "99+"
        } else {
            prefix + count
        }
    }

    /**
     * Hides the global empty state, then for the active tab shows either its list or its own empty
     * layout. hasUsers counts only users, so the header and footer rows alone still count as
     * empty.
     */
    private fun updateListVisibility() {
        empty_state_layout.visibility = View.GONE
        list_layout.visibility = View.VISIBLE

        if (isLikeMeTab()) {
            if (likeMeAdapter != null) {
                if (likeMeAdapter!!.hasUsers()) {
                    empty_like_me_layout.visibility = View.GONE
                    like_me_list.visibility = View.VISIBLE
                } else {
                    // An empty like-me list also hides the subscribe banner; bindLikeMeResponse
                    // shows it again when an unsubscribed response arrives.
                    subscribe_banner_layout.visibility = View.GONE
                    like_me_list.visibility = View.GONE
                    empty_like_me_layout.visibility = View.VISIBLE
                }
            } else {
                subscribe_banner_layout.visibility = View.GONE
                like_me_list.visibility = View.GONE
                empty_like_me_layout.visibility = View.VISIBLE
            }
        } else {
            if (favAdapter != null) {
                if (!favAdapter!!.hasUsers()) {
                    cat_list.visibility = View.GONE
                    empty_category_layout.visibility = View.VISIBLE
                } else {
                    empty_category_layout.visibility = View.GONE
                    cat_list.visibility = View.VISIBLE
                }
            } else {
                cat_list.visibility = View.GONE
                empty_category_layout.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Covers everything with empty_state_layout; updateListVisibility undoes this after a load
     * finishes.
     */
    private fun showLoadingState() {
        empty_state_layout.visibility = View.VISIBLE
        empty_like_me_layout.visibility = View.GONE
        like_me_list.visibility = View.GONE
        empty_category_layout.visibility = View.GONE
        cat_list.visibility = View.GONE
        list_layout.visibility = View.GONE
    }

    /**
     * Called right after a tab switch. It shows only the selected list and hides the banner and
     * empty layouts until the reload's result decides them.
     */
    private fun showTabContent() {
        val storeVisible = if (isLikeMeTab()) View.VISIBLE else View.GONE
        val catVisible = if (isLikeMeTab()) View.GONE else View.VISIBLE

        subscribe_banner_layout.visibility = View.GONE
        empty_like_me_layout.visibility = View.GONE
        empty_category_layout.visibility = View.GONE

        like_me_list.visibility = storeVisible

        cat_list.visibility = catVisible
    }

    /**
     * Restarts like-me paging from the first page; firstPageLoaded is left unchanged.
     */
    private fun reloadLikeMe() {
        page = 0
        isLastPage = false
        loadLikeMePage()
    }

    /**
     * Called when the subscription dialog is dismissed. It returns early only when a MainActivity
     * host reports the lock as not enabled, and a null activity does not stop the refresh. The
     * reload is posted 200 ms later.
     */
    fun refreshCurrentTab() {
        val mainActivity = activity as? MainActivity
        if (mainActivity != null && !mainActivity.isLockEnabled()) return

        Handler(Looper.getMainLooper()).postDelayed({
            refreshTab()
        }, 200L)
    }

    private fun refreshTab() {
        if (isLikeMeTab()) {
            AnalyticsUtils.logEvent("people_likeme_view")
            reloadLikeMe()
        } else {
            AnalyticsUtils.logEvent("people_fav_view")
            loadFavorites()
        }
    }

    /**
     * Tab state lives only in this view's selected flag, which the tab click handlers set.
     */
    private fun isLikeMeTab(): Boolean = tab_store_like_me.isSelected

    /**
     * Row layout: when withoutGuide is false, position 0 is the guide, users fill 1..n and the
     * footer is n+1, for n+2 rows. Otherwise users fill 0..n-1 and the footer is n. With 3 users
     * and the guide, the view types are 3, 1, 1, 1, 2.
     */
    private class UserAdapter(
        private val users: MutableList<User>,
        private var withoutGuide: Boolean,
        private val clickListener: (User) -> Unit,
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var endReached: Boolean = false
        /**
         * Built once per adapter and passed to every UserViewHolder: center crop followed by a
         * strong blur for photos shown with the guide.
         */
        private val multiTransform = MultiTransformation(CenterCrop(), BlurTransformation(100))
        private val blurTransition = DrawableTransitionOptions.withCrossFade(DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build())
        private val defaultTransition = DrawableTransitionOptions.withCrossFade()

        fun addUsers(additionalUsers: List<User>) {
            users.addAll(additionalUsers)
            // Rebinds every row, including the footer, whose height depends on endReached.
            notifyDataSetChanged()
        }

        fun hasUsers(): Boolean = users.size > 0

        fun setEndReached(d: Boolean) {
            endReached = d
        }

        fun setWithoutGuide(b: Boolean) {
            withoutGuide = b
        }

        override fun getItemCount(): Int {
            if (withoutGuide) {
                return users.size + 1
            }
            return users.size + 2
        }

        /**
         * Must agree with getItemCount: the last index is always the footer, and the guide
         * occupies position 0 only when withoutGuide is false.
         */
        override fun getItemViewType(position: Int): Int =
            if (withoutGuide) {
                if (users.size == position) 2 else 1
            } else {
                if (position == 0) {
                    3
                } else if (users.size + 1 == position) {
                    2
                } else {
                    1
                }
            }

        override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder,
            position: Int,
        ) {
            // Shifts past the guide header when it is present, so with the guide, position 1 maps
            // to users[0].
            val pos = if (withoutGuide) position else position - 1
            if (holder is GuideViewHolder) {
            } else if (holder is FooterViewHolder) {
                holder.bindFooter(withoutGuide, endReached)
            } else if (holder is UserViewHolder) {
                holder.bindUser(users[pos], withoutGuide, clickListener)
            }
        }

        /**
         * Any view type other than 1 or 2 inflates the membership guide layout.
         */
        override fun onCreateViewHolder(
            viewGroup: ViewGroup,
            viewType: Int,
        ): RecyclerView.ViewHolder =
            when (viewType) {
                1 -> {
                    val view =
                        LayoutInflater.from(viewGroup.context)
                            .inflate(R.layout.item_people_list, viewGroup, false)
                    UserViewHolder(view, multiTransform, blurTransition, defaultTransition)
                }
                2 -> {
                    val view =
                        LayoutInflater.from(viewGroup.context)
                            .inflate(R.layout.item_people_footer, viewGroup, false)
                    FooterViewHolder(view)
                }
                else -> {
                    val view =
                        LayoutInflater.from(viewGroup.context)
                            .inflate(R.layout.item_membership_guide, viewGroup, false)
                    GuideViewHolder(view)
                }
            }
    }

    /**
     * Binds one user cell: the self marker, name and city, the favorite heart and the click
     * handler, then loads the photo either blurred or plain.
     */
    private class UserViewHolder(
        itemView: View,
        private val multiTransform: MultiTransformation<Bitmap>,
        private val blurTransition: DrawableTransitionOptions,
        private val defaultTransition: DrawableTransitionOptions,
    ) : RecyclerView.ViewHolder(itemView) {
        fun bindUser(
            user: User,
            withoutGuide: Boolean,
            clickListener: (User) -> Unit,
        ) {
            // Marks the cell when its uid equals the signed-in user's id.
            if (user.uid == SisApp.getUserId()) {
                itemView.findViewById<ImageView>(R.id.me_mark_image).visibility = View.VISIBLE
            } else {
                itemView.findViewById<ImageView>(R.id.me_mark_image).visibility = View.GONE
            }

            // Name and city appear only without the guide, that is, for subscribers and for the
            // favorites list.
            itemView.findViewById<TextView>(R.id.user_name).visibility =
                if (withoutGuide) View.VISIBLE else View.GONE
            itemView.findViewById<TextView>(R.id.city_text).visibility =
                if (withoutGuide) View.VISIBLE else View.GONE
            // The heart reflects favorites stored in local preferences, not anything in the server
            // response.
            itemView.findViewById<ImageView>(R.id.heart_image).visibility =
                if (AppPref.isFavorite(user.uid)) View.VISIBLE else View.GONE

            itemView.setOnClickListener { clickListener(user) }

            if (user.profileImage != null && !user.profileImage!!.isBlank()) {
                // clipToOutline crops the photo to the view's outline from its background.
                itemView.findViewById<ImageView>(R.id.profile_image).clipToOutline = true
                if (withoutGuide) {
                    itemView.findViewById<TextView>(R.id.user_name).text = user.nickname
                    itemView.findViewById<TextView>(R.id.city_text).text =
                        user.live?.text
                    // Unblurred path: the request is built by SisApp.createAuthorizedRequest from
                    // the profile image path, then center-cropped with a plain cross-fade.
                    Glide.with(itemView.findViewById<ImageView>(R.id.profile_image).context)
                        .load(
                            SisApp.createAuthorizedRequest(
                                "https://api.example:8443/app/v1/images/profile/" + user.profileImage,
                            ),
                        )
                        .transition(defaultTransition)
                        .centerCrop()
                        .into(itemView.findViewById<ImageView>(R.id.profile_image))
                } else {
                    // Blurred path: the same request goes through the center-crop-plus-blur
                    // transformation.
                    Glide.with(itemView.findViewById<ImageView>(R.id.profile_image).context)
                        .load(
                            SisApp.createAuthorizedRequest(
                                "https://api.example:8443/app/v1/images/profile/" + user.profileImage,
                            ),
                        )
                        .transition(blurTransition)
                        .transform(multiTransform)
                        .into(itemView.findViewById<ImageView>(R.id.profile_image))
                }
            } else {
                val profileImage = itemView.findViewById<ImageView>(R.id.profile_image)
                // Clearing the holder's Glide target cancels a request from an earlier bind of
                // this recycled view, so that request cannot replace the default image set next.
                profileImage?.let { Glide.with(it.context).clear(it) }
                profileImage?.setImageResource(R.drawable.img_profile_default)
            }
        }
    }

    private class GuideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Grows the footer to footer_height only when the guide is shown and paging has ended;
     * otherwise the inflated height is kept.
     */
    private class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindFooter(
            withoutGuide: Boolean,
            endReached: Boolean,
        ) {
            if (!withoutGuide && endReached) {
                val layoutParams = itemView.layoutParams
                layoutParams.height =
                    itemView.context.resources.getDimensionPixelSize(R.dimen.footer_height)
                itemView.layoutParams = layoutParams
            }
        }
    }

    /**
     * Adds 1 px on every side of each cell, so neighbouring cells end up 2 px apart.
     */
    private class SpacingDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State,
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            outRect.set(1, 1, 1, 1)
        }
    }

    /**
     * The ?. calls skip the scroll when the fragment's view has not been created.
     */
    fun scrollToTop() {
        if (isLikeMeTab()) {
            like_me_list?.smoothScrollToPosition(0)
        } else {
            cat_list?.smoothScrollToPosition(0)
        }
    }

    companion object {
        /**
         * Takes no arguments; every instance starts on the like-me tab with empty paging state.
         */
        fun newInstance(): FavoriteFragment {
            return FavoriteFragment()
        }
    }
}
