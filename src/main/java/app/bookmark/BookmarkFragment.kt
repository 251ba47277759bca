/*
 * Shows the user's bookmarked boards as a list loaded ten at a time, with pull-to-refresh and
 * loading of further pages on scroll. onViewCreated builds the list, registers the result launcher
 * and requests page 0. Each response is held back by the main handler before handleBoardsResponse
 * replaces or extends the adapter's rows. The loading and endReached flags and the page counter
 * are shared by the scroll listener, refresh and response handlers to stop overlapping or needless
 * requests. Row taps open a board and read back its bookmark state, and bookmark taps call the
 * register or unregister service and flip the local flag.
 */
package app.bookmark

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
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.emoji2.widget.EmojiTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.base.BaseActivity
import app.base.BaseFragment
import app.feed.BoardHolder
import com.dormetro.android.R
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import com.dormetro.android.SisApp
import com.dormetro.android.data.Board
import com.dormetro.android.network.data.response.BaseResponse
import com.dormetro.android.network.data.response.BoardResponse
import com.dormetro.android.ui.board.BoardViewActivity
import com.dormetro.android.ui.setting.SettingActivity
import com.dormetro.android.utils.AnalyticsUtils.instance as AnalyticsUtils
import com.dormetro.android.utils.DateUtils.instance as DateUtils
import com.dormetro.android.utils.LogUtil.instance as LogUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class BookmarkFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    private var adapter: BoardAdapter? = null
    private var layoutManager: LinearLayoutManager? = null

    /**
     * True from the start of loadBoards until finishLoading; while set, loadBoards returns at once
     * and the scroll listener requests nothing.
     */
    private var loading = false
    /**
     * Set when a page returns fewer than 10 boards and cleared only by onRefresh, so scrolling
     * stops asking for pages past the end.
     */
    private var endReached = false

    /**
     * Zero-based page index sent with each request; 0 makes the response replace the rows, any
     * higher value appends them.
     */
    private var page = 0

    /**
     * Assigned in registerResultLauncher during onViewCreated, which must run before openBoard can
     * launch.
     */
    private lateinit var launcher: ActivityResultLauncher<Intent?>

    /**
     * Time the current request was sent, read by onBoardsLoaded to work out the delay.
     */
    private var requestStartTime: Long = 0

    /**
     * Main-thread handler that delivers responses after a delay; its queue is emptied in
     * onDestroyView.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_bookmark, container, false)
    }

    override fun onDestroyView() {
        // Drops a pending handleBoardsResponse, because it calls requireView, which throws once
        // the view is gone.
        handler.removeCallbacksAndMessages(null)
        // If a request is still in flight, hides its progress and clears the flag, since
        // finishLoading will no longer run for it.
        if (loading) {
            (activity as BaseActivity).hideLoading()
            loading = false
        }
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // Null-aware calls skip the removal when the fragment has no view at this point.
        val recyclerView = view?.findViewById<RecyclerView?>(R.id.recycler_view)
        recyclerView?.removeOnScrollListener(scrollListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setupViews runs before loadBoards because responses are written into the adapter it
        // creates.
        setupViews()
        registerResultLauncher()

        loadBoards(true)
    }

    /**
     * clickListener gets the tapped board and true when the bookmark button was tapped, false for
     * the row itself.
     */
    class BoardAdapter(private val context: Context, private val clickListener: (Board, Boolean) -> Unit) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var boards: MutableList<Board> = mutableListOf()

        fun appendBoards(boardList: List<Board>) {
            boards.addAll(boardList)
            notifyDataSetChanged()
        }

        fun replaceBoards(boardList: List<Board>) {
            boards.clear()
            boards.addAll(boardList)
            notifyDataSetChanged()
        }

        /**
         * Updates every board with the given id whose flag differs and redraws only when something
         * changed; an id not in the list does nothing.
         */
        fun setBookmarkState(boardId: Long, bookmarkState: Boolean) {
            for (board in boards) {
                if (board.id == boardId && board.isBookmarks != bookmarkState) {
                    board.isBookmarks = bookmarkState
                    notifyDataSetChanged()
                }
            }
        }

        override fun getItemCount(): Int {
            return boards.size
        }

        /**
         * Only BoardHolder rows are filled; the bookmark button is always shown, with its icon
         * chosen from isBookmarks.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val board = boards[position]
            if (holder is BoardHolder) {
                holder.itemView.findViewById<Button?>(R.id.bookmarkButton).visibility = View.VISIBLE
                if (board.isBookmarks) {
                    holder.itemView.findViewById<Button?>(R.id.bookmarkButton).setBackgroundResource(R.drawable.ic_bookmark_on)
                } else {
                    holder.itemView.findViewById<Button?>(R.id.bookmarkButton).setBackgroundResource(R.drawable.ic_bookmark_off)
                }

                // A board without category data shows an empty category label.
                holder.itemView.findViewById<TextView?>(R.id.categoryTextView).text = board.categoryData?.name ?: ""
                // Boards with an image get the title built by createSpannedText; a null title
                // leaves the text null either way.
                if (board.hasImage) {
                    holder.itemView.findViewById<EmojiTextView?>(R.id.titleTextView).text =
                        board.title?.let { holder.createSpannedText(it) }
                } else {
                    holder.itemView.findViewById<EmojiTextView?>(R.id.titleTextView).text = board.title
                }
                // Fills board_info with nickname, relative creation time, recommend count and
                // comment count; createOn must be non-null or the !! throws.
                holder.itemView.findViewById<TextView?>(R.id.subTextTextView).text = String.format(
                    context.getString(R.string.board_info),
                    board.getNickname(context.getString(R.string.nickname_private)),
                    DateUtils.formatRelativeTime(board.createOn!!),
                    board.recommendCount,
                    board.commentCount
                )

                // Listeners are set again on every bind so recycled views capture the board now at
                // this position.
                holder.itemView.setOnClickListener { v: View ->
                    this.onItemClicked(board, v)
                }

                holder.itemView.findViewById<Button?>(R.id.bookmarkButton).setOnClickListener { v: View ->
                    this.onBookmarkButtonClicked(
                        board,
                        v
                    )
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return BoardHolder(parent)
        }

        private fun onItemClicked(board: Board, view: View) {
            clickListener.invoke(board, false)
        }

        private fun onBookmarkButtonClicked(board: Board, view: View) {
            clickListener.invoke(board, true)
        }
    }

    /**
     * Starts over from page 0 and allows paging again; no progress dialog is shown because the
     * swipe spinner is already visible.
     */
    override fun onRefresh() {
        page = 0
        endReached = false
        loadBoards(false)
    }

    /**
     * The host activity must be a SettingActivity here and a BaseActivity elsewhere, or the casts
     * throw.
     */
    private fun setupViews() {
        (activity as SettingActivity).setToolbarTitleText(getString(R.string.setting_bookmarks))

        // Bookmark-button taps go to toggleBookmark and row taps go to openBoard.
        adapter = BoardAdapter(requireContext()) { board: Board, isBookmark: Boolean ->
            if (isBookmark) {
                toggleBookmark(board)
            } else {
                openBoard(board)
            }
        }
        requireView().findViewById<RecyclerView>(R.id.recycler_view).hasFixedSize()
        layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).setLayoutManager(layoutManager)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).setAdapter(adapter)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(scrollListener)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_layout).setOnRefreshListener(this)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_layout).setColorSchemeResources(
            R.color.colorSwipeExecution1,
            R.color.colorSwipeExecution2,
            R.color.colorSwipeExecution3
        )
    }

    // Loads the next page once the list is scrolled to its end
    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            layoutManager?.let {
                val firstVisibleItem = it.findFirstVisibleItemPosition()
                val totalItemCount = it.itemCount
                val visibleItemCount = it.childCount

                // The sum test means the last item is on screen, firstVisibleItem >= 0 rules out
                // the no-position value -1, and at least 10 items means a full first page exists.
                // Example: 10 items, first visible 4, 6 visible gives 10 >= 10, so page 1 is
                // requested.
                if (!loading && !endReached && firstVisibleItem + visibleItemCount >= totalItemCount && firstVisibleItem >= 0 && totalItemCount >= 10) {
                    loadNextPage()
                }
            }
        }
    }

    /**
     * Requests page `page` with size 10; runProgress shows the activity's loading dialog, which
     * finishLoading later hides.
     */
    private fun loadBoards(runProgress: Boolean) {
        if (loading) {
            return
        }
        loading = true

        if (runProgress) {
            (activity as BaseActivity).showLoading()
        }

        requestStartTime = System.currentTimeMillis()

        // The call runs on the io scheduler and results come back on the main thread; the
        // disposable is handed to the activity.
        val disposable: Disposable = SisApp.getBoardService().getListBookmarks(page, 10)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe( { resp -> this.onBoardsLoaded(resp)}, { error -> this.onLoadError(error) })
        (activity as BaseActivity).addDisposable(disposable)
    }

    private fun onBoardsLoaded(resp: BoardResponse) {
        // Keeps the progress shown for at least 600 ms
        val timeDiff = System.currentTimeMillis() - requestStartTime
        // Example: a reply after 250 ms waits 350 ms more; a reply after 900 ms waits a fixed 100
        // ms.
        val delayMillis: Long = if (timeDiff < 600L) {
            600L - timeDiff
        } else {
            100L
        }
        LogUtil.logDebug("result delayMillis: $delayMillis")

        handler.postDelayed({ handleBoardsResponse(resp) }, delayMillis)
    }

    private fun handleBoardsResponse(resp: BoardResponse) {
        // Runs first so the loading flag and spinners are cleared whether the response succeeded
        // or not.
        finishLoading()

        if (resp.isSuccess) {
            val boards = resp.list
            if (boards != null) {
                // A short page, including an empty one, ends paging; exactly 10 boards means
                // another page may follow.
                if (boards.size < 10) {
                    endReached = true
                }

                // Every board from this list is marked bookmarked so the button shows the on icon.
                for (board in boards) {
                    board.isBookmarks = true
                }

                if (page == 0) {
                    adapter?.replaceBoards(boards)
                } else {
                    adapter?.appendBoards(boards)
                }
            }

            // The empty-state label is updated only after a successful response, from the
            // adapter's row count.
            updateEmptyView()
        } else {
            // Rolls back the page advanced by loadNextPage so the next scroll retries the same
            // page; page 0 stays 0.
            if (page > 0) page -= 1
            if (resp.resultMessage != null) {
                (activity as BaseActivity).showAlert(resp.resultMessage!!)
            } else {
                (activity as BaseActivity).showAlert(getString(R.string.msg_load_error))
            }
        }
    }

    private fun onLoadError(error: Throwable) {
        finishLoading()
        if (page > 0) page -= 1

        // The stack trace is printed only when the activity reports it did not handle the error.
        if ((activity as BaseActivity).handleError(error) == false) {
            error.printStackTrace()
        }
    }

    private fun loadNextPage() {
        // page is advanced before the request and rolled back if the request fails.
        page += 1
        loadBoards(true)
    }

    /**
     * Chooses the call from the board's local flag, which the result handlers keep in step.
     */
    private fun toggleBookmark(board: Board) {
        if (board.isBookmarks) {
            removeBookmark(board)
        } else {
            addBookmark(board)
        }
    }

    private fun removeBookmark(board: Board) {
        AnalyticsUtils.logEvent("board_bookmark_off")
        (activity as BaseActivity).showLoading()

        // board.id must be non-null or the !! throws before any request is sent.
        val disposable: Disposable = SisApp.getBoardService().unregisterBookmarks(board.id!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe( { resp -> this.onRemoveBookmarkResult(board, resp)}, { error -> this.onRemoveBookmarkError(error) })
        (activity as BaseActivity).addDisposable(disposable)
    }

    private fun onRemoveBookmarkResult(board: Board, resp: BaseResponse?) {
        (activity as BaseActivity).hideLoading()

        // On success only the local flag flips and the list is redrawn; the board stays in the
        // list until the next reload. A null response or one without a message shows nothing.
        if (resp != null) {
            if (resp.isSuccess) {
                board.isBookmarks = false
                refreshAdapter()
            } else if (resp.resultMessage != null) {
                (activity as BaseActivity).showAlert(resp.resultMessage!!)
            }
        }
    }

    private fun onRemoveBookmarkError(error: Throwable) {
        (activity as BaseActivity).hideLoading()
        if ((activity as BaseActivity).handleError(error) == false) {
            error.printStackTrace()
        }
    }

    private fun addBookmark(board: Board) {
        AnalyticsUtils.logEvent("board_bookmark_on")
        (activity as BaseActivity).showLoading()
        // board.id must be non-null here as well.
        val disposable: Disposable = SisApp.getBoardService().registerBookmarks(board.id!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe( { resp -> this.onAddBookmarkResult(board, resp)}, { error -> this.onAddBookmarkError(error) })
        (activity as BaseActivity).addDisposable(disposable)
    }

    private fun onAddBookmarkResult(board: Board, resp: BaseResponse?) {
        (activity as BaseActivity).hideLoading()

        // Mirrors onRemoveBookmarkResult, setting the flag to true on success.
        if (resp != null) {
            if (resp.isSuccess) {
                board.isBookmarks = true
                refreshAdapter()
            } else if (resp.resultMessage != null) {
                (activity as BaseActivity).showAlert(resp.resultMessage!!)
            }
        }
    }

    private fun onAddBookmarkError(error: Throwable) {
        (activity as BaseActivity).hideLoading()
        if ((activity as BaseActivity).handleError(error) == false) {
            error.printStackTrace()
        }
    }

    /**
     * Opens the board by id with CLEAR_TOP; any bookmark change made there comes back through the
     * launcher's callback.
     */
    private fun openBoard(board: Board) {
        val intent = Intent(activity, BoardViewActivity::class.java)
        val extras = Bundle().apply {
            putSerializable("extra_view_idx", board.id)
        }
        intent.putExtras(extras)
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        launcher.launch(intent)
    }

    private fun refreshAdapter() {
        if (adapter != null)
            adapter!!.notifyDataSetChanged()
    }

    private fun updateEmptyView() {
        // The adapter is created in setupViews before any load finishes, so it is set here; the
        // label shows only when no rows remain.
        if (adapter?.itemCount!! > 0) {
            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.VISIBLE
        }
    }

    /**
     * Needs a live view, which is why pending calls are removed in onDestroyView.
     */
    private fun finishLoading() {
        // isRefreshing is checked first so setRefreshing(false) is called only when it reports true.
        if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_layout).isRefreshing) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_layout).setRefreshing(false)
        }
        (activity as BaseActivity).hideLoading()
        // Cleared last, after the progress is hidden, so a new load can start.
        loading = false
    }

    private fun registerResultLauncher() {
        launcher = registerForActivityResult(StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                if (data != null) {
                    // A missing board id reads as -1, which updateBookmarkState ignores; a missing
                    // state reads as false.
                    updateBookmarkState(data.getLongExtra("extra_bookmarks_board_id", -1), data.getBooleanExtra("extra_bookmarks_state", false))
                }
            }
        }
    }

    private fun updateBookmarkState(boardId: Long, bookmarkState: Boolean) {
        // -1 marks a result without a board id, so nothing is updated.
        if (boardId == -1L) {
            return
        }
        if (adapter != null) {
            adapter!!.setBookmarkState(boardId, bookmarkState)
        }
    }
}
