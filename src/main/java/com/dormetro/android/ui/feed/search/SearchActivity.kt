/*
 * Runs a search screen that sends the typed or a recently used query to the board service, records
 * successful queries in RecentSearchStore, and pages further results in as the list is scrolled. A
 * query from the keyboard or the recent list goes through search(), which logs analytics, resets
 * page to 0 and calls requestSearch(). The response arrives on the main thread and goes to
 * showSearchResults(), which replaces the list for page 0 and appends for later pages. Scrolling
 * near the end calls loadNextPage(), which raises page and requests again. The page, isPageLoading
 * and isLastPage fields carry the paging state between these calls.
 */
package com.dormetro.android.ui.feed.search

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.base.BaseActivity
import app.ui.colorOf
import app.ui.hideKeyboard
import app.ui.showKeyboard

import com.dormetro.android.R
import com.dormetro.android.SisApp
import com.dormetro.android.data.Board
import com.dormetro.android.enumtype.FirebaseAnalyticsParam
import com.dormetro.android.ui.board.BoardViewActivity
import com.dormetro.android.utils.AnalyticsUtils.instance as AnalyticsUtils
import com.dormetro.android.utils.LogUtil.instance as LogUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import store.RecentSearchStore
import adapter.RecentSearchAdapter
import adapter.SearchResultAdapter

class SearchActivity : BaseActivity() {

    /**
     * Zero-based index of the page most recently requested; 0 means the next results replace the
     * list rather than extend it.
     */
    private var page = 0
    /**
     * Set only by loadNextPage and cleared by either request callback, so scrolling cannot queue a
     * second next-page request while one is pending.
     */
    private var isPageLoading = false
    /**
     * Once true, loadMoreIfNeeded stops requesting; only a non-empty page-0 result sets it back to
     * false.
     */
    private var isLastPage = false

    private val recentSearchStore = RecentSearchStore()
    private lateinit var recentSearchAdapter: RecentSearchAdapter

    private lateinit var searchResultAdapter: SearchResultAdapter

    /**
     * Debounce flag for the recent-search list: a click clears it and a 300 ms delayed post sets
     * it again, so taps in that window are ignored.
     */
    private var clickEnabled: Boolean = true

    /**
     * Listeners and adapters are attached before the initial hint and recent-section state are
     * applied.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        setupToolbar()
        setupSearchInput()
        setupRecentSearchList()
        setupSearchResultList()

        showSearchHint()
        updateRecentVisibility()

        setupInsets()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Focus is cleared and the keyboard hidden before leaving, so the keyboard does
                // not stay up over the previous screen.
                findViewById<EditText>(R.id.etSearch).clearFocus()
                findViewById<EditText>(R.id.etSearch).hideKeyboard()
                onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    private fun setupToolbar() {
        setupToolbar(findViewById<Toolbar>(R.id.toolbar), R.drawable.ic_arrow_back)
    }

    private fun setupSearchInput() {
        // Any editor action starts a search; only the search action counts as handled
        findViewById<EditText>(R.id.etSearch).setOnEditorActionListener { _, actionId, _ ->
            val handled = actionId == EditorInfo.IME_ACTION_SEARCH
            val searchText = findViewById<EditText>(R.id.etSearch).text.trim().toString()
            search(searchText,false)
            handled
        }

        findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // A non-empty field shows the clear button; an empty field hides it and returns to
                // the hint view, whichever way the text was removed.
                if (s?.length!! > 0) {
                    if (findViewById<ImageButton>(R.id.buttonClear).visibility != View.VISIBLE) {
                        findViewById<ImageButton>(R.id.buttonClear).visibility = View.VISIBLE
                    }
                } else {
                    findViewById<ImageButton>(R.id.buttonClear).visibility = View.GONE

                    showSearchHint()
                }
            }
        })

        // Clearing the text also fires afterTextChanged above, then the field is refocused with
        // the keyboard raised so a new query can be typed straight away.
        findViewById<ImageButton>(R.id.buttonClear).setOnClickListener {
            findViewById<EditText>(R.id.etSearch).text.clear()
            findViewById<EditText>(R.id.etSearch).requestFocus()
            findViewById<EditText>(R.id.etSearch).showKeyboard()

            showSearchHint()
        }

        findViewById<TextView>(R.id.textRemoveAll).setOnClickListener {
            clearRecentSearches()
        }
    }

    private fun setupRecentSearchList() {
        // The click callback tells actions apart by the clicked view's id: the container runs that
        // entry as a search, and the delete button removes the entry using the Int stored in its
        // tag.
        recentSearchAdapter = RecentSearchAdapter(recentSearchStore.getList()) {
            if (clickEnabled) {
                clickEnabled = false

                if (it.id == R.id.layoutContainer) {
                    // Passing true makes search() copy the text into the input field and tag the
                    // analytics event as a recent-search pick.
                    search((it as TextView).text.toString(), true)
                }
                else if (it.id == R.id.buttonDelete) {
                    recentSearchStore.remove(it.tag as Int)
                    recentSearchAdapter.notifyDataSetChanged()
                    updateRecentVisibility()
                }

                it.postDelayed({
                    clickEnabled = true
                }, 300)
            }
        }

        findViewById<RecyclerView>(R.id.recyclerRecentSearchResult).adapter = recentSearchAdapter
        findViewById<RecyclerView>(R.id.recyclerRecentSearchResult).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerRecentSearchResult).hasFixedSize()
    }

    private fun setupSearchResultList() {
        searchResultAdapter = SearchResultAdapter(this) {
            openBoardView(it)
        }

        findViewById<RecyclerView>(R.id.recyclerSearchResult).adapter = searchResultAdapter
        // Each scroll event re-checks whether the list is near its end.
        findViewById<RecyclerView>(R.id.recyclerSearchResult).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                (recyclerView.layoutManager)?.let {
                    loadMoreIfNeeded(it)
                }
            }
        })
        findViewById<RecyclerView>(R.id.recyclerSearchResult).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerSearchResult).hasFixedSize()
    }

    /**
     * Worked example: with 20 items loaded and last visible position 18, 18 >= 20 - 2 holds and
     * the next page is requested. When every item already fits on screen (childCount equals
     * itemCount) nothing is requested, and position 0 never triggers a load.
     */
    private fun loadMoreIfNeeded(layoutManager: RecyclerView.LayoutManager) {
        val visibleItemCount = layoutManager.childCount
        val totalItemCount = layoutManager.itemCount

        if (totalItemCount != visibleItemCount && !isLastPage) {
            if (layoutManager is LinearLayoutManager) {
                val lastPos = layoutManager.findLastVisibleItemPosition()

                if (lastPos != 0 && lastPos >= totalItemCount - 2) {
                    loadNextPage()
                }
            }
        }
    }

    private fun clearRecentSearches() {
        LogUtil.logInfo("sis_app/${SearchActivity::class.java.simpleName}", "do recent search text remove all")
        recentSearchStore.clear()

        recentSearchAdapter.notifyDataSetChanged()
        updateRecentVisibility()
    }

    private fun search(searchText: String, isRecentSearch: Boolean) {
        // An empty or blank query sends no request and only shows the hint text as a toast.
        if (searchText.isEmpty()) {
            showToastDefault(getString(R.string.feed_search_hint))
        }
        else {
            if (isRecentSearch) {
                findViewById<EditText>(R.id.etSearch).setText(searchText)

                val params = Bundle()
                params.putString("select_button", FirebaseAnalyticsParam.RECENT.text)
                params.putString("search_text", searchText)
                AnalyticsUtils.logEventWithParams("search_complete", params)
            } else {
                val params = Bundle()
                params.putString("select_button", FirebaseAnalyticsParam.INPUT.text)
                params.putString("search_text", searchText)
                AnalyticsUtils.logEventWithParams("search_complete", params)
            }

            // Resetting page to 0 makes showSearchResults replace the current results and reset
            // isLastPage when the response arrives.
            page = 0
            findViewById<EditText>(R.id.etSearch).hideKeyboard()
            findViewById<EditText>(R.id.etSearch).clearFocus()

            requestSearch(searchText)
        }
    }

    private fun addRecentSearch(searchText: String) {
        recentSearchStore.add(searchText)
        recentSearchAdapter.notifyDataSetChanged()

        updateRecentVisibility()
    }

    /**
     * The request reuses whatever recentSearchStore.last() returns, not the current text in the
     * input field.
     */
    private fun loadNextPage() {
        if (isPageLoading) {
            return
        }

        isPageLoading = true

        // Advances the page before the request. A request that fails steps the page back.
        page++

        requestSearch(recentSearchStore.last())
    }

    private fun openBoardView(board: Board) {
        val intent = Intent(this, BoardViewActivity::class.java)
        val bundle = Bundle()
        bundle.putLong("extra_view_idx", board.id!!)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    private fun requestSearch(searchText: String) {
        LogUtil.logInfo("sis_app/${SearchActivity::class.java.simpleName}", "search api call, searchText: [$searchText], page: [$page]")

        val listSize = 20
        // Captured so the callbacks can tell whether page still refers to this request when they
        // run.
        val requestedPage = page

        showLoading()
        // The call runs on the io scheduler and its callbacks run on the main thread, so they can
        // change views and fields directly.
        val disposable = SisApp.getBoardService().searchBoard(searchText, page, listSize)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    isPageLoading = false
                    hideLoading()

                    if (it.isSuccess) {
                        // Only a successful response stores the query as a recent search.
                        addRecentSearch(searchText)

                        showSearchResults(it.list, it.totalCount.toInt())
                    } else {
                        // Example: a request for page 2 that fails sets page back to 1, so the
                        // next scroll asks for page 2 again. If a new search reset page to 0 in
                        // the meantime, page no longer equals requestedPage and is left alone.
                        if (requestedPage > 0 && page == requestedPage) page--
                        it.resultMessage?.let { it1 -> showAlert(it1) }
                    }
                }, {
                    isPageLoading = false
                    if (requestedPage > 0 && page == requestedPage) page--
                    it.printStackTrace()
                    hideLoading()
                    // A generic load-error alert appears only when handleError reports that it did
                    // not deal with the throwable.
                    if (!handleError(it)) {
                        showAlert(getString(R.string.msg_load_error))
                    }
                }
            )
        // The subscription is handed to addDisposable rather than kept in a field.
        addDisposable(disposable)
    }

    private fun showEmptyResult() {
        AnalyticsUtils.logEventWithParam("search_result",
            "empty_data",
            FirebaseAnalyticsParam.TRUE.text)

        findViewById<RecyclerView>(R.id.recyclerSearchResult).visibility = View.INVISIBLE
        findViewById<LinearLayout>(R.id.layoutEmptyResult).visibility = View.VISIBLE
        val inputString = findViewById<EditText>(R.id.etSearch).text.trim().toString()

        // The trimmed input is placed into the formatted empty-result message.
        val message = String.format(getString(R.string.feed_search_result_empty), inputString)

        val spannableString = SpannableString(message)

        // The highlight assumes the query starts at index 3 of the formatted message; for the
        // query "cat" the span covers indices 3 to 6.
        val startIndex = 3
        val endIndex: Int = inputString.length + startIndex

        val color = colorOf(R.color.colorPrimary)
        spannableString.setSpan(ForegroundColorSpan(color), startIndex, endIndex,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        findViewById<TextView>(R.id.textEmptyResultMessage).text = spannableString
    }

    /**
     * Called at startup, when the field becomes empty and when the clear button is tapped; it
     * hides both the results and the empty-result views.
     */
    private fun showSearchHint() {
        findViewById<LinearLayout>(R.id.layoutEmptyResult).visibility = View.INVISIBLE
        findViewById<RecyclerView>(R.id.recyclerSearchResult).visibility = View.INVISIBLE
        findViewById<ScrollView>(R.id.scrollSearchHint).visibility = View.VISIBLE

        findViewById<EditText>(R.id.etSearch).requestFocus()
    }

    private fun showSearchResults(list: List<Board>?, totalCount: Int) {
        findViewById<ScrollView>(R.id.scrollSearchHint).visibility = View.INVISIBLE

        findViewById<RecyclerView>(R.id.recyclerSearchResult).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.layoutRecentSearch).visibility = View.VISIBLE

        // An empty later page only marks the end and keeps the items already shown; an empty page
        // 0 switches to the empty-result message.
        if ((list == null || list.isEmpty()) && page > 0) {
            isLastPage = true
        }
        else if (list == null || list.isEmpty()) {
            showEmptyResult()

        }
        else {
            if (page == 0) {
                isLastPage = false
                findViewById<RecyclerView>(R.id.recyclerSearchResult).scrollToPosition(0)
            }

            // A short page or a total of exactly one page means there is nothing more to load
            if (list.size < 20 || (totalCount == 20)) {
                isLastPage = true
            }

            findViewById<LinearLayout>(R.id.layoutEmptyResult).visibility = View.INVISIBLE
            findViewById<RecyclerView>(R.id.recyclerSearchResult).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layoutRecentSearch).visibility = View.VISIBLE

            // The total is passed before the items are set or appended, and a single
            // notifyDataSetChanged refreshes the whole list.
            searchResultAdapter.setTotalCount(totalCount)

            if (page == 0) {
                searchResultAdapter.setItems(list as MutableList<Board>)
            }
            else {
                searchResultAdapter.addItems(list as MutableList<Board>)
            }

            searchResultAdapter.notifyDataSetChanged()

            AnalyticsUtils.logEventWithParam("search_result",
                "empty_data",
                FirebaseAnalyticsParam.FALSE.text)
        }
    }

    /**
     * Called after every change to the store so the recent-search section is hidden whenever the
     * store holds no entries.
     */
    private fun updateRecentVisibility() {
        if (recentSearchStore.getList().size == 0) {
            findViewById<LinearLayout>(R.id.layoutRecentSearch).visibility = View.INVISIBLE
        } else {
            findViewById<LinearLayout>(R.id.layoutRecentSearch).visibility = View.VISIBLE
        }
    }

}
