/*
 * Shows a paged three-column grid of nearby users, fetched from the people service with the device
 * location and a stored filter. A refresh or a scroll near the end calls getNearList, which builds
 * the request, and its result goes through onNearResponse into showResults and the nested adapter.
 * The flags loadingMore, lastPage, pageCount and subscribed are shared state that getNearList, the
 * scroll listener, showResults and the adapter all depend on. Non-subscribers get extra behaviour:
 * a guide row and blurred images past position 90, a sliding subscribe bar, and a page cap.
 */
package com.dormetro.android.ui.main

import android.animation.Animator
import android.animation.ObjectAnimator
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.dormetro.android.SisApp
import com.dormetro.android.data.PeopleFilter
import com.dormetro.android.data.UpdateViewType
import com.dormetro.android.data.User
import com.dormetro.android.enumtype.FirebaseAnalyticsParam
import com.dormetro.android.network.data.request.PeopleNearRequest
import com.dormetro.android.network.data.response.NearPeopleResponse
import app.base.BaseActivity
import com.dormetro.android.utils.AnalyticsUtils
import com.dormetro.android.utils.AppPref
import com.dormetro.android.utils.LogUtil

import app.ui.colorOf

import com.bumptech.glide.Glide

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import com.dormetro.android.R

import app.ui.subscription.SubscriptionDialog

import com.tomergoldst.tooltips.ToolTip
import com.tomergoldst.tooltips.ToolTipsManager
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import jp.wasabeef.glide.transformations.BlurTransformation

/**
 * The grid, filter text, tooltip and subscribe dialog are all wired in setupViews, which
 * onViewCreated runs before any request can start.
 */
class PeopleNearFragment : Fragment() {
    /**
     * Copied from each successful response; false until the first page arrives, so the bottom bar
     * logic treats the user as a non-subscriber until then.
     */
    private var subscribed = false
    /**
     * Set by showResults once no further page should be requested; cleared only by refresh.
     */
    private var lastPage = false
    /**
     * True while a request is in flight or its delayed result is pending; it blocks both loadMore
     * and showBottomBar.
     */
    private var loadingMore = false
    /**
     * Zero-based page index sent with each request; loadMore increments it, onNearError steps it
     * back, and refresh resets it.
     */
    private var pageCount = 0
    /**
     * Holds the GridLayoutManager built in setupViews; the scroll listener dereferences it with
     * !!, so the listener must not be attached before it is set.
     */
    private var linearLayoutManager: LinearLayoutManager? = null
    private lateinit var toolTipsManager: ToolTipsManager
    private var dialog: SubscriptionDialog? = null
    /**
     * Start time of the current request, used by onNearResponse to enforce a minimum loading time.
     */
    private var requestTime = 0L
    /**
     * Counts one-second waits for a location fix; once it passes 2, getNearList stops scheduling
     * retries.
     */
    private var retryCount = 0
    /**
     * Cached filter, loaded lazily by getPeopleNearFilter; setting it to null forces the next read
     * to come from preferences.
     */
    private var peopleNearFilter: PeopleFilter? = null

    private var adapter: NearPeopleAdapter? = null


    /**
     * Computed only when the filter is (re)loaded, and read by updateFilterButtonText.
     */
    private var isFiltered = false

    /**
     * Decides on every scroll whether to fetch the next page and whether to slide the subscribe
     * bar in or out.
     */
    private val onScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // childCount is the number of attached item views, used here as the visible count.
            val visible = linearLayoutManager!!.childCount
            val total = linearLayoutManager!!.itemCount
            val pastVisible = linearLayoutManager!!.findFirstVisibleItemPosition()

            // The last fully visible adapter position; the guide row sits at 90, so the bar
            // appears once the user scrolls past it.
            val bottom = linearLayoutManager!!.findLastCompletelyVisibleItemPosition()

            // Fires when the visible window reaches the end and at least one full page of 30 is
            // loaded. Example: total 31 (30 users plus footer), first visible 18, 13 views
            // attached, so 18 + 13 = 31 >= 31 and loadMore runs.
            if (!loadingMore && !lastPage && visible + pastVisible >= total && pastVisible >= 0 && total >= 30) {
                loadMore()
            }
            if (!subscribed) {
                if (bottom > 90) {
                    showBottomBar()
                } else {
                    hideBottomBar()
                }
            }
        }
    }

    /**
     * Returns the cached filter, or parses the stored JSON the first time. A blank stored value
     * yields a default PeopleFilter, and isFiltered is refreshed only on that load.
     */
    private fun getPeopleNearFilter() : PeopleFilter {
        if(peopleNearFilter == null) {
            val json = AppPref.instance.peopleNearFilter
            peopleNearFilter = if(json.isBlank()) PeopleFilter() else Gson().fromJson(json, PeopleFilter::class.java)
            isFiltered = !peopleNearFilter!!.isDefaultState()
        }
        return peopleNearFilter!!
    }

    /**
     * Starts one page request. Without a location it retries on the main looper after 1 s, at most
     * twice, and only if the view still exists. Otherwise it marks loading, stamps requestTime,
     * shows the activity's loading UI and subscribes on the IO scheduler. The disposable is
     * registered with the activity.
     */
    private fun getNearList() {
        // No request is sent without coordinates, because the filter's lat and lon come from
        // SisApp.location.
        if (SisApp.location == null) {
            if (++retryCount <= 2) {
                Handler(Looper.getMainLooper()).postDelayed({
                    if (view != null) getNearList()
                }, 1000)
            }
            return
        }
        // Set before subscribing so scroll events during the request cannot trigger another
        // loadMore.
        loadingMore = true
        requestTime = System.currentTimeMillis()

        // The cached filter object itself is mutated with the current coordinates, so the latest
        // location is carried in every request.
        val filter = getPeopleNearFilter()
        filter.lat = SisApp.location?.latitude
        filter.lon = SisApp.location?.longitude

        LogUtil.instance.logDebug("getNearList call. currentPage=$pageCount, lat=${SisApp.location?.latitude}, lon=${SisApp.location?.longitude}")
        (activity as BaseActivity).showLoading()
        // Page size 30 matches the 30-item thresholds in the scroll listener and in showResults.
        val request = SisApp.getPeopleService().getNearListSearch(PeopleNearRequest(filter, pageCount, 30))

        val disp = request.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())?.subscribe(
            { response -> onNearResponse(response) },
            { error -> onNearError(error) }
        )
        (activity as BaseActivity).addDisposable(disp!!)

    }

    /**
     * Keeps the loading indicator up for at least 1200 ms from requestTime. Example: a reply after
     * 400 ms is handled after another 800 ms. If the view is gone by then, only loadingMore is
     * cleared. Both branches either show results or alert with the server message, and then
     * release loadingMore.
     */
    private fun onNearResponse(response: NearPeopleResponse) {
        val timeDiff = System.currentTimeMillis() - requestTime
        // Fast replies take the delayed branch; slower ones are handled at once with the same
        // steps.
        if (timeDiff < 1200) {
            val delayMillis = 1200 - timeDiff
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                // The delayed handler may run after the view is destroyed, and showResults calls
                // requireView, so it bails out here.
                if (view == null) {
                    loadingMore = false
                    return@postDelayed
                }
                (activity as BaseActivity).hideLoading()
                if (response.isSuccess!!) {
                    showResults(response)
                } else {
                    // For this result code the premium part of the filter is reset and saved
                    // before the alert, so the refresh started from the alert's listener uses the
                    // reduced filter.
                    if(response.resultCode == "E6100") {
                        resetPremiumFilter()
                        (activity as MainActivity).showAlertWithListener(response.resultMessage!!) {
                            onRetryClick(it)
                        }
                    } else {
                        (activity as MainActivity).showAlert(response.resultMessage!!)
                    }
                }
                // Cleared only after the results are shown, so scroll events raised by appending
                // users cannot start a new load in between.
                loadingMore = false
            }, delayMillis)
        } else {
            (activity as BaseActivity).hideLoading()
            if (response.isSuccess!!) {
                showResults(response)
            } else {
                if (response.resultCode == "E6100") {
                    resetPremiumFilter()
                    (activity as MainActivity).showAlertWithListener(response.resultMessage!!) {
                        onResetClick(it)
                    }
                } else {
                    (activity as MainActivity).showAlert(response.resultMessage!!)
                }
            }
            loadingMore = false
        }
    }


    /**
     * Both alert callbacks ignore the clicked view and reload from page 0.
     */
    private fun onRetryClick(view:View) {
        refresh()
    }

    private fun onResetClick(view: View) {
        refresh()
    }


    /**
     * Undoes the page increment made by loadMore, so the next scroll retries the same page; page 0
     * stays 0. Errors the activity does not handle are only printed.
     */
    private fun onNearError(throwable: Throwable) {
        if (pageCount > 0) pageCount--
        (activity as BaseActivity).hideLoading()
        if (!(activity as BaseActivity).handleError(throwable)) {
            throwable.printStackTrace()
        }
        loadingMore = false
    }

    /**
     * Shared by the show and hide animations so that neither starts while the other is still
     * running.
     */
    private var isAnimating: Boolean = false
    /**
     * Slides the bar down by twice its height over 300 ms, then sets it to GONE and clears
     * isAnimating. It does nothing if the bar is not visible or an animation is running.
     */
    private fun hideBottomBar() {
        val view = requireView().findViewById<ConstraintLayout>(R.id.subscribeBottomBar)
        if (view.visibility == View.VISIBLE) {
            if (isAnimating) return
            isAnimating = true
            val animator =
                ObjectAnimator.ofFloat(view, "translationY", 0f, view.height * 2f).apply {
                    interpolator = DecelerateInterpolator()
                    duration = 300L
                    addListener(object : Animator.AnimatorListener{
                        override fun onAnimationStart(animation: Animator) {
                        }
                        override fun onAnimationEnd(animation: Animator) {
                            requireView().findViewById<ConstraintLayout>(R.id.subscribeBottomBar).apply {
                                visibility = View.GONE
                            }
                            isAnimating = false
                        }

                        override fun onAnimationCancel(animation: Animator) {
                        }

                        override fun onAnimationRepeat(animation: Animator) {
                        }

                    })
                    start()
                }

        }
    }

    /**
     * Must run before any request: it creates the layout manager, the adapter and the dialog used
     * later. If isLockEnabled is false, it shows the placeholder first.
     */
    private fun setupViews() {
        if (!(activity as MainActivity).isLockEnabled()) {
            showPlaceholder()
        }
        requireView().findViewById<Button>(R.id.emptyActionButton).setOnClickListener { filterClick(it) }
        requireView().findViewById<TextView>(R.id.subscribeTopText).setOnClickListener { subscribeClick(it) }
        requireView().findViewById<TextView>(R.id.filterText).setOnClickListener { showFilterMenu(it) }

        getPeopleNearFilter()
        updateFilterButtonText()

        requireView().findViewById<ConstraintLayout>(R.id.subscribeBottomBar).setOnClickListener { showSubscriptFromBottom(it) }


        requireView().findViewById<RecyclerView>(R.id.peopleNearList).hasFixedSize()

        // A GridLayoutManager is a LinearLayoutManager subclass, so the field type still gives the
        // scroll listener findFirstVisibleItemPosition.
        linearLayoutManager = GridLayoutManager(activity, 3).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // Span sizes follow the adapter's view types at the time of layout; with no
                // adapter yet, every position falls to the else branch and takes one cell.
                override fun getSpanSize(position: Int): Int { // users take one cell, footer and guide span the whole row
                    return when {
                        adapter?.getItemViewType(position) == NearPeopleAdapter.TYPE_USER -> 1
                        adapter?.getItemViewType(position) == NearPeopleAdapter.TYPE_FOOTER -> 3
                        adapter?.getItemViewType(position) == NearPeopleAdapter.TYPE_GUIDE -> 3
                        else -> 1
                    }
                }
            }
        }

        requireView().findViewById<RecyclerView>(R.id.peopleNearList).apply {
            layoutManager = linearLayoutManager
            // This adapter is replaced in showResults when page 0 arrives; here it only gives the
            // grid something to lay out before the first response.
            this@PeopleNearFragment.adapter = NearPeopleAdapter { user ->
                LogUtil.instance.logDebug("PeopleNearAdapter onClick. user: $user")
                if(!user.uid.isBlank()) {
                    (activity as MainActivity).openProfileFromList(user, PeopleListFragment.ViewType.near)
                }
            }
            adapter = this@PeopleNearFragment.adapter
            addOnScrollListener(onScrollListener)
        }

        requireView().findViewById<RecyclerView>(R.id.peopleNearList).addItemDecoration(SpacingItemDecoration())
        // A single dialog instance is reused for both the top and bottom subscribe entry points;
        // only its referrer changes.
        dialog = SubscriptionDialog()
        // After the dialog closes, the bar is hidden at once and the list reloads from page 0, so
        // the subscription state is fetched again.
        dialog?.onDismissCallback = {
            requireView().findViewById<ConstraintLayout>(R.id.subscribeBottomBar).isVisible = false
            refresh()
        }
    }

    private fun filterClick(v: View) {
        (activity as MainActivity).startProfileEdit()
    }


    private fun subscribeClick(v: View) {
        AnalyticsUtils.instance.logEventWithParam("driving_subscribe_click", "referral",
            FirebaseAnalyticsParam.BTN_PEOPLE_NEAR_TOP.text)
        dialog?.referrer = FirebaseAnalyticsParam.PEOPLE_NEAR_TOP.text
        showSubscriptDialog()
    }

    /**
     * Dismisses any tooltip on the filter text, then opens the filter sheet with the current
     * subscription state. On apply, the cached filter is dropped and reloaded from preferences,
     * the label is updated and the list restarts at page 0.
     */
    private fun showFilterMenu(v:View) {
        toolTipsManager.findAndDismiss(requireView().findViewById<TextView>(R.id.filterText))
        val fragment = PeopleNearFilterFragment()
        fragment.setSubscribed(subscribed)
        fragment.setOnApplyListener {
            peopleNearFilter = null
            getPeopleNearFilter()
            updateFilterButtonText()
            refresh()
        }
        fragment.show(requireActivity().supportFragmentManager, "nearFilter")
    }

    private fun showSubscriptFromBottom(v: View) {
        AnalyticsUtils.instance.logEventWithParam("driving_subscribe_click", "referral",
            FirebaseAnalyticsParam.BTN_PEOPLE_NEAR_BOTTOM.text)
        dialog?.referrer = FirebaseAnalyticsParam.PEOPLE_NEAR_BOTTOM.text
        showSubscriptDialog()
    }

    /**
     * Adds 1 px on every side of each cell, giving 2 px gaps between neighbouring cells.
     */
    private class SpacingItemDecoration() : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            outRect.set(1, 1, 1, 1)
        }
    }

    /**
     * Advances the page and fetches it. The guard repeats the scroll listener's check because
     * loadMore must never run during an in-flight request.
     */
    private fun loadMore() {
        if (loadingMore) return

        pageCount++
        getNearList()
    }

    private fun showSubscriptDialog() {
        dialog?.show(
            requireActivity().supportFragmentManager,
            "subscriptionsDialog"
        )
    }


    /**
     * Slides the bar up into place over 300 ms. It runs only when the bar is GONE, nothing is
     * loading and no animation is running.
     */
    private fun showBottomBar() {
        if (requireView().findViewById<ConstraintLayout>(R.id.subscribeBottomBar).visibility != View.GONE || loadingMore) return
        if (isAnimating) return
        isAnimating = true
        // Picks the start offset. A bar that was never hidden (translationY 0) starts from the
        // bottomBarOffset dimension; a bar hidden by hideBottomBar starts from twice its height.
        var moveValue = if(requireView().findViewById<ConstraintLayout>(R.id.subscribeBottomBar).translationY == 0f) resources.getDimension(R.dimen.bottomBarOffset) else  requireView().findViewById<ConstraintLayout>(R.id.subscribeBottomBar).height * 2f
        requireView().findViewById<ConstraintLayout>(R.id.subscribeBottomBar).translationY = moveValue
        val anim = ObjectAnimator.ofFloat(requireView().findViewById<ConstraintLayout>(R.id.subscribeBottomBar), "translationY", moveValue, 0f).apply {
            interpolator = DecelerateInterpolator()
            duration = 300L
            // The first listener makes the bar visible as the slide starts; the second clears
            // isAnimating at the end so hideBottomBar can run again.
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                }
                override fun onAnimationStart(animation: Animator) {
                    requireView().findViewById<ConstraintLayout>(R.id.subscribeBottomBar).visibility = View.VISIBLE
                }
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(p0: Animator) {
                    isAnimating = false
                }

                override fun onAnimationCancel(p0: Animator) {
                }

                override fun onAnimationRepeat(p0: Animator) {
                }

                override fun onAnimationStart(p0: Animator) {
                }

            })
        }
        anim.start()

    }

    /**
     * Clears the premium options on the cached filter and writes it back as JSON. It does nothing
     * if the filter was never loaded.
     */
    private fun resetPremiumFilter() {
        if(peopleNearFilter != null) {
            peopleNearFilter!!.resetPremiumFilter()

            AppPref.instance.setPeopleNearFilter(Gson().toJson(peopleNearFilter!!))
        }
    }


    /**
     * Shows the filter tooltip at most once: the preference is cleared before the tooltip is
     * shown, after a 400 ms delay on the main looper.
     */
    private fun maybeShowTooltip() {
        if (!AppPref.instance.shouldShowFilterTooltip()) return
        AppPref.instance.hideFilterTooltip()
        val time = Handler(Looper.getMainLooper())
        time.postDelayed({
            showTooltip()
        }, 400)
    }

    /**
     * Anchors the tooltip below the filter text inside rootLayout, with fixed alignment, gravity
     * and pixel offsets. It relies on toolTipsManager being set in onViewCreated.
     */
    private fun showTooltip() {
        val builder = ToolTip.Builder(
            requireActivity(),
            requireView().findViewById<TextView>(R.id.filterText),
            requireView().findViewById<ConstraintLayout>(R.id.rootLayout),
            "\uC774\uC81C \uB2E4\uC591\uD55C \uC870\uAC74\uC73C\uB85C \uD544\uD130\uB9C1\uD560 \uC218 \uC788\uC5B4\uC694\uD83D\uDCAB",
            ToolTip.POSITION_BELOW
        ).apply {
            setBackgroundColor(requireActivity().colorOf(R.color.tooltipBackground))
            setAlign(2)
            setGravity(2)
            setOffsetX(-50)
            setOffsetY(-10)
            setTextAppearance(R.style.tooltipText)
        }
        toolTipsManager.show(builder.build())
    }

    /**
     * When a non-default filter is active, it shows the filterActive string with characters 2 to 4
     * coloured by filterHighlight. Otherwise it shows the plain default label.
     */
    private fun updateFilterButtonText() {
        if (isFiltered) {
            val str: SpannableStringBuilder =
                SpannableStringBuilder(resources.getString(R.string.filterActive))
            // The span covers indices 2 up to 4, so the string resource must be at least four
            // characters long.
            str.setSpan(
                activity?.let { ForegroundColorSpan(it.colorOf(R.color.filterHighlight)) },
                2,
                4,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            requireView().findViewById<TextView>(R.id.filterText).setText(str, TextView.BufferType.SPANNABLE)
        } else {
            requireView().findViewById<TextView>(R.id.filterText).text =
                resources.getString(R.string.filterDefault)
        }
    }

    private fun showEmptyState() {
        requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.contentLayout).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.peopleNearList).visibility = View.GONE
    }

    private fun showPlaceholder() {
        requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.peopleNearList).visibility = View.GONE
        showEmptyState()
    }

    /**
     * Applies one page of results. It stores the subscription flag, switches from the empty layout
     * to the list, decides lastPage, and on page 0 swaps in a fresh adapter before appending. Each
     * call also logs the page number, subscription state, user id and lastPage to analytics.
     */
    private fun showResults(response: NearPeopleResponse) {
        subscribed = response.subscriptions
        UpdateViewType.PEOPLE_NEAR.updateLastLoadTimestamp()

        requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.contentLayout).visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.peopleNearList).visibility = View.VISIBLE

        requireView().findViewById<TextView>(R.id.subscribeTopText).visibility = if (!subscribed) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // A null list leaves lastPage and the adapter untouched; only the visibility changes above
        // apply.
        response.list?.let { list ->
            if (!subscribed) {
                // Non-subscribers stop after page index 4 (the fifth page) or on a short page.
                // Subscribers stop only on a short page. Example: page 2 returning 25 users sets
                // lastPage.
                if (pageCount >= 4) {
                    lastPage = true
                } else if (list.size < 30) {
                    lastPage = true
                }
            } else {
                if (list.size < 30) {
                    lastPage = true
                }
            }
            // Page 0 means a refresh, so a new empty adapter replaces the old one rather than
            // appending to stale rows.
            if (pageCount == 0) {
                adapter = NearPeopleAdapter() { user ->
                    if(!user.uid.isBlank()) {
                        (activity as MainActivity).openProfileFromList(user, PeopleListFragment.ViewType.near)
                    }
                }
                requireView().findViewById<RecyclerView>(R.id.peopleNearList).adapter = adapter
                maybeShowTooltip()
            }
            // The flags are set before appendUsers, because its notifyDataSetChanged rebinds the
            // footer and recomputes positions with these values.
            adapter?.setLastPage(lastPage)
            adapter?.setSubscribed(response.subscriptions)
            adapter?.appendUsers(list)
        }

        val bundle = Bundle()
        bundle.putString("page_cnt", pageCount.toString())
        bundle.putString("subscribe_status", subscribed.toString())
        bundle.putString("uid", SisApp.getUserId())
        bundle.putString("last_page", lastPage.toString())
        AnalyticsUtils.instance.logEventWithParams("people_near_list", bundle)
    }

    /**
     * Jumps straight to the top when the list is more than 10 rows down, and smooth-scrolls
     * otherwise. Example: first visible position 45 with 3 columns is row 15, so it jumps.
     */
    fun scrollToTop() {
        view?.findViewById<RecyclerView>(R.id.peopleNearList)?.let { rYarn ->
            val layoutManager = rYarn.layoutManager as? GridLayoutManager
            layoutManager?.let {
                // Get current row from first visible position
                val currentRow = it.findFirstVisibleItemPosition() / it.spanCount
                if (currentRow > 10) {
                    rYarn.scrollToPosition(0)
                } else {
                    rYarn.smoothScrollToPosition(0)
                }
            }
        }
    }

    /**
     * Restarts paging from page 0 and clears lastPage. The page-0 result then replaces the adapter
     * in showResults.
     */
    fun refresh() {
        pageCount = 0
        lastPage = false
        getNearList()
    }

    /**
     * Loads the list and logs the view event when isLockEnabled is true; otherwise it shows the
     * placeholder. It does nothing if the host is not a MainActivity.
     */
    fun refreshIfReady() {
        val activity = activity as? MainActivity
        if(activity != null ) {
            if(activity.isLockEnabled()) {
                AnalyticsUtils.instance.logEvent("people_near_view")
                refresh()
            } else {
                showPlaceholder()
            }
        }
    }

    /**
     * The cast means the layout's root view must be a ConstraintLayout.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_people_near, container, false) as ConstraintLayout

    /**
     * setupViews runs before refresh so that the adapter and layout manager exist before any
     * response arrives.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        // Created after setupViews; showTooltip and showFilterMenu use it, and both run only on
        // later events.
        toolTipsManager = ToolTipsManager()
        val activity = activity as? MainActivity
        if(activity != null) {
            if(activity.isLockEnabled()) {
                AnalyticsUtils.instance.logEvent("people_near_view")
                refresh()
            }
        }
    }

    /**
     * When the page becomes visible and isLockEnabled is false, it switches to the empty state.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if(isVisibleToUser && activity != null) {
            if(!(activity as MainActivity).isLockEnabled()) {
                showEmptyState()
                return
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance(): PeopleNearFragment {
            return PeopleNearFragment()
        }
    }

    /**
     * Lays out users in order. For non-subscribers it inserts a guide row at adapter position 90,
     * and it ends with a footer row; positions after the guide are mapped back by one to index
     * users.
     */
    private class NearPeopleAdapter(private val clickListener: (User) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val users = mutableListOf<User>()
        private var subscribed = false
        private var lastPage = false


        private var needUserReset = false

        /**
         * Center-crops and then blurs with radius 100, for profile images shown past the
         * non-subscriber limit.
         */
        private val multiTransform = MultiTransformation(CenterCrop(), BlurTransformation(100))

        companion object {
            const val TYPE_USER = 1
            const val TYPE_FOOTER = 2
            const val TYPE_GUIDE = 3
        }

        /**
         * A cross-fade with crossfade enabled, so the previous drawable fades out while the
         * blurred image fades in.
         */
        private val blurTransition: DrawableTransitionOptions = DrawableTransitionOptions.withCrossFade(DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build())
        private val defaultTransition: DrawableTransitionOptions = DrawableTransitionOptions.withCrossFade()

        /**
         * Adds a page to the end and rebinds everything. needUserReset lets the old list be
         * dropped first.
         */
        fun appendUsers(newUsers: List<User>) {
            if (needUserReset) {
                users.clear()
                needUserReset = false
            }
            users.addAll(newUsers)
            notifyDataSetChanged()
        }

        fun setLastPage(last: Boolean) {
            lastPage = last
        }

        fun setSubscribed(subs: Boolean) {
            subscribed = subs
        }

        /**
         * Any view type other than user or footer inflates the guide row.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                TYPE_USER -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_people_list, parent, false)
                    UserViewHolder(view, multiTransform, blurTransition, defaultTransition)
                }
                TYPE_FOOTER -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_footer_with_text, parent, false)
                    FooterViewHolder(view)
                }
                else -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_guide_near, parent, false)
                    GuideViewHolder(view)
                }
            }
        }

        // Non-subscribers get a guide row at position 90, so later positions shift back by one
        private fun getRealPosition(position: Int) : Int {
            // Example: a non-subscriber at adapter position 95 reads users[94], and the footer
            // after 120 users sits at 121 and binds with 120.
            return if(!subscribed && position >= 90) position-1 else position
        }

        /**
         * The guide row has nothing to bind. Footers and users receive the mapped position, which
         * the footer compares against its limits.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val realPosition = getRealPosition(position)
            when (holder) {
                is GuideViewHolder -> { }
                is FooterViewHolder -> holder.bindFooter(subscribed, lastPage, realPosition)
                is UserViewHolder -> holder.bind(users[realPosition], subscribed, clickListener, realPosition)
            }
        }

        /**
         * Subscribers have users followed by one footer. For non-subscribers with fewer than 90
         * users, the footer sits at users.size; with 90 or more, position 90 is the guide and the
         * footer sits at users.size + 1. Example: 120 users gives users at 0 to 89, the guide at
         * 90, users at 91 to 120 and the footer at 121.
         */
        override fun getItemViewType(position: Int): Int {
            return if (subscribed) {
                when (position) {
                    users.size -> TYPE_FOOTER
                    else -> TYPE_USER
                }
            } else {
                // With an empty list, every position is a footer; getItemCount returns 1 in that
                // case.
                when {
                    (users.size < 90 && position == users.size) || (users.size == 0) -> return TYPE_FOOTER
                    (users.size+1) == position -> return TYPE_FOOTER

                    // Positions past 90 that are not the footer fall through to the TYPE_USER
                    // return below.
                    position >= 90 -> {
                        if(position == 90) {
                            return TYPE_GUIDE
                        }
                    }
                    else -> TYPE_USER
                }
                return TYPE_USER
            }
        }

        /**
         * One extra row for the footer, plus one for the guide once a non-subscriber has at least
         * 90 users. Example: 90 users gives 92 rows.
         */
        override fun getItemCount(): Int {
            return if (subscribed) {
                users.size + 1
            } else {
                if (users.size < 90) {
                    users.size + 1
                } else {
                    users.size + 2
                }
            }
        }


        /**
         * The image transforms and transitions are shared from the adapter, so every holder uses
         * the same instances.
         */
        private class UserViewHolder(
            itemView: View,
            private val multiTransform: MultiTransformation<Bitmap>,
            private val blurTransition: DrawableTransitionOptions,
            private val defaultTransition: DrawableTransitionOptions
        ) :
            RecyclerView.ViewHolder(itemView) {

            /**
             * position is the index into users, not the adapter position. The badges show the
             * current user's own profile and favourites saved in AppPref.
             */
            fun bind(user: User, subscribed: Boolean, clickListener: (User) -> Unit,
                     position: Int
            ) {
                itemView.findViewById<ImageView>(R.id.myProfileBadge).visibility = if(user.uid == SisApp.getUserId()) {View.VISIBLE} else {View.GONE}
                itemView.findViewById<ImageView>(R.id.favoriteBadge).visibility = if(AppPref.instance.isFavorite(user.uid)) {View.VISIBLE} else {View.GONE}

                itemView.setOnClickListener { clickListener(user)}

                itemView.findViewById<TextView>(R.id.nicknameText).text =
                    user.nickname

                // Without a distance, only the living area text is shown; otherwise it is followed
                // by " | " and the distance in km.
                if (user.location == null) {
                    itemView.findViewById<TextView>(R.id.locationText).text = user.live?.text.toString()
                } else {
                    itemView.findViewById<TextView>(R.id.locationText).text =
                        "${user.live?.text} | ${user.location}km"
                }

                // A null or blank image name falls back to default_profile.
                user.profileImage?.let { image ->
                    if (!image.isBlank()) {
                        itemView.findViewById<ImageView>(R.id.profileImage).clipToOutline = true
                        // For non-subscribers, users after index 89 get a blurred image and a
                        // hidden nickname. All other users get a centre-cropped image with the
                        // nickname shown.
                        if (!subscribed && position > 89) {
                            itemView.findViewById<TextView>(R.id.nicknameText).visibility = View.GONE
                            Glide.with(itemView.findViewById<ImageView>(R.id.profileImage).context)
                                .load(SisApp.createAuthorizedRequest("https://media.example:8443/api/v1/images/profile/${image}"))
                                .transition(blurTransition)
                                .transform(multiTransform)
                                .into(itemView.findViewById<ImageView>(R.id.profileImage))
                        } else {
                            itemView.findViewById<TextView>(R.id.nicknameText).visibility = View.VISIBLE
                            Glide.with(itemView.findViewById<ImageView>(R.id.profileImage).context)
                                .load(SisApp.createAuthorizedRequest("https://media.example:8443/api/v1/images/profile/${image}"))
                                .transition(defaultTransition)
                                .centerCrop()
                                .into(itemView.findViewById<ImageView>(R.id.profileImage))
                        }
                    } else {
                        itemView.findViewById<ImageView>(R.id.profileImage)?.setImageResource(R.drawable.default_profile)
                    }
                } ?: run {
                    itemView.findViewById<ImageView>(R.id.profileImage)?.setImageResource(R.drawable.default_profile)
                }
            }
        }

        /**
         * The footer content is hidden until the last page is reached. Then it shows the
         * subscribed or unsubscribed variant, with a limit-reached or end-of-list message.
         */
        private class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bindFooter(subscribed: Boolean, lastPage: Boolean, position: Int) {
                // The footer holder is reused across refreshes, so its layout is hidden again
                // whenever lastPage is false.
                if (!lastPage) {
                    if (itemView.findViewById<LinearLayout>(R.id.footerLayout).visibility == View.VISIBLE) {
                        itemView.findViewById<LinearLayout>(R.id.footerLayout).visibility = View.GONE
                    }
                } else {
                    itemView.findViewById<LinearLayout>(R.id.footerLayout).visibility = View.VISIBLE
                    if (subscribed) {
                        itemView.findViewById<View>(R.id.subscribedFooter).visibility = View.VISIBLE
                        itemView.findViewById<View>(R.id.unsubscribedFooter).visibility = View.GONE

                        // position is the mapped index, equal to the number of users before the
                        // footer. Subscribers see the limit message from 998 users,
                        // non-subscribers from 119.
                        if (position>=998) {
                            itemView.findViewById<TextView>(R.id.footerMessageText).text = itemView.context.getString(R.string.listLimitReached)
                        } else {
                            itemView.findViewById<TextView>(R.id.footerMessageText).text = itemView.context.getString(R.string.listEnd)
                        }
                    } else {
                        itemView.findViewById<View>(R.id.unsubscribedFooter).visibility = View.VISIBLE
                        itemView.findViewById<View>(R.id.subscribedFooter).visibility = View.GONE
                        if(position>=119) {
                            itemView.findViewById<TextView>(R.id.footerMessageText).text = itemView.context.getString(R.string.listLimitReached)
                        } else {
                            itemView.findViewById<TextView>(R.id.footerMessageText).text = itemView.context.getString(R.string.listEnd)
                        }
                    }
                }
            }
        }


        /**
         * Has no bind step; the guide row is static layout.
         */
        private class GuideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    }
}
