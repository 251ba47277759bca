/*
 * Shows the user's own posts and comments as a cursor-paged list, and opens the board screen for a
 * tapped row. The first page is requested once, when the fragment is both resumed and visible to
 * the user; later pages are requested by the scroll listener as the last row comes into view. Each
 * request runs on the IO scheduler, and its result is held back so the loading indicator shows for
 * at least one second. handleResponse then replaces or appends rows, moves cursorId to the last
 * row's id, and sets reachedEnd on a short page. isLoading and reachedEnd are shared by the scroll
 * listener and the request path so that only one request runs at a time.
 */
package app.bookmark

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.emoji2.widget.EmojiTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dormetro.android.R
import app.base.BaseActivity
import app.base.BaseFragment
import com.dormetro.android.SisApp
import com.dormetro.android.data.BoardActList
import com.dormetro.android.enumtype.BoardItemType
import com.dormetro.android.network.data.response.MyListResponse
import com.dormetro.android.ui.board.BoardViewActivity
import com.dormetro.android.ui.setting.SettingActivity
import com.dormetro.android.utils.DateUtils.instance as DateUtils
import com.dormetro.android.view.ContainerViewHolder
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MyCommentsFragment : BaseFragment() {
    /**
     * A value of 0 marks the first page, and handleResponse then replaces the rows instead of
     * appending. After each page it holds the id of the last row received, which is sent as the
     * cursor for the next request.
     */
    private var cursorId: Long = 0L
    private val pageSize: Int = 10
    private var requestStartTime: Long = 0L
    private var isLoading = false
    /**
     * Set once a page returns fewer than pageSize rows. From then on the scroll listener no longer
     * requests pages.
     */
    private var reachedEnd = false
    private var adapter: BoardListAdapter? = null
    private var items: MutableList<BoardActList> = mutableListOf()
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Lets onResume and setUserVisibleHint start the first request only once, whichever of them
     * first sees the fragment both resumed and visible.
     */
    private var hasLoadedOnce = false
    private val scrollListener = object: RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val visibleCount = layoutManager!!.childCount
            val itemCount = layoutManager!!.itemCount
            val firstVisibleItem = layoutManager!!.findFirstVisibleItemPosition()
    
            // Fires when the last row is on screen and the list holds at least one full page. For
            // example, with 10 rows, first visible position 4 and 6 rows visible, 4 + 6 >= 10
            // triggers loadMore. A first position of -1 means nothing is laid out, and the check
            // excludes it.
            if (!isLoading && !reachedEnd && (visibleCount + firstVisibleItem) >= itemCount && firstVisibleItem >= 0 && itemCount >= pageSize) {
                loadMore()
            }
        }
    }
    class MyCommentsViewHolder(parent: ViewGroup): ContainerViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_my_list, parent, false))
    /**
     * Keeps the same list object the fragment passes in, so appendItems and replaceItems change it
     * in place and then redraw every row. The casts depend on that list being an ArrayList, which
     * is what mutableListOf gives.
     */
    class BoardListAdapter(
        private val items: List<BoardActList>,
        private val clickListener: (BoardActList) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        fun appendItems(list: List<BoardActList>) {
            (items as ArrayList<BoardActList>).addAll(list)
            notifyDataSetChanged()
        }

        fun replaceItems(list: List<BoardActList>) {
            (items as ArrayList<BoardActList>).clear()
            (items as ArrayList<BoardActList>).addAll(list)
            notifyDataSetChanged()
        }
        override fun getItemCount(): Int {
            return items.size
        }
        
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            // BOARD rows show the topic icon and a fixed posting label. COMMENT rows and every
            // other type show the pencil icon and the board title inside a formatted string; other
            // types use add_comment_re instead of add_comment.
            when (item.itemType) {
                BoardItemType.BOARD -> {
                    holder.itemView.findViewById<ImageView>(R.id.iconTypeImageView).setImageResource(R.drawable.topic_ic)
                    holder.itemView.findViewById<EmojiTextView>(R.id.itemTitleTextView).text = item.contents // 제목설정
                    holder.itemView.findViewById<EmojiTextView>(R.id.itemContentTextView).text = holder.itemView.getContext().getString(R.string.textview_posting)
                }
                BoardItemType.COMMENT -> {
                    holder.itemView.findViewById<ImageView>(R.id.iconTypeImageView).setImageResource(R.drawable.pencil_ic)
                    holder.itemView.findViewById<EmojiTextView>(R.id.itemTitleTextView).text = item.contents // 제목설정
                    var boardTitle = item.boardTitle!!
                    // A title longer than 10 characters is cut to its first 10 characters plus
                    // "...", so a 14-character title becomes 13 characters. A title of exactly 10
                    // characters is kept whole.
                    if (boardTitle.length > 10) {
                        boardTitle = item.boardTitle!!.substring(0, 10) + "..."
                    }
                    holder.itemView.findViewById<EmojiTextView>(R.id.itemContentTextView)
                            .text = String.format(holder.itemView.getContext().getString(R.string.add_comment), boardTitle)
                }
                else -> {
                    holder.itemView.findViewById<ImageView>(R.id.iconTypeImageView).setImageResource(R.drawable.pencil_ic)
                    holder.itemView.findViewById<EmojiTextView>(R.id.itemTitleTextView).text = item.contents // 제목설정
                    var boardTitle = item.boardTitle!!
                    if (boardTitle.length > 10) {
                        boardTitle = item.boardTitle!!.substring(0, 10) + "..."
                    }
                    holder.itemView.findViewById<EmojiTextView>(R.id.itemContentTextView)
                            .text = String.format(holder.itemView.getContext().getString(R.string.add_comment_re), boardTitle)
                }
            }

            // The bottom line joins the relative creation time and the category name with a middle
            // dot.
            holder.itemView.findViewById<TextView>(R.id.itemGalleryAndTimeTextView).text = DateUtils.formatRelativeTime(item.createOn!!) + " · " + item.categoryData?.name
            holder.itemView.setOnClickListener { clickListener(item) }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return MyCommentsViewHolder(parent)
        }
    }

    private fun openBoardView(item: BoardActList) {
        val intent = Intent(getActivity(), BoardViewActivity::class.java)
        val bundle = Bundle()
        bundle.putSerializable("extra_view_idx", item.bid)
        intent.putExtras(bundle)
        // Activities above an existing BoardViewActivity in the task are finished before it is
        // shown, so repeated taps do not stack board screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    private fun handleResponse(response: MyListResponse) {
        (getActivity() as BaseActivity).hideLoading()
        isLoading = false
        if (response.isSuccess) {
            // A zero cursor means this response is the first page, so it replaces any rows already
            // shown.
            if (cursorId == 0L) {
                adapter?.replaceItems(response.list!!)
            } else {
                adapter?.appendItems(response.list!!)
            }

            // The empty-state text is shown only when the adapter holds no rows after this page is
            // applied.
            if (adapter?.getItemCount() == 0) {
                (requireView().findViewById<View>(R.id.NoItemTextView) as TextView).setVisibility(View.VISIBLE)
            } else {
                (requireView().findViewById<View>(R.id.NoItemTextView) as TextView).setVisibility(View.GONE)
            }

            // 커서 ID 업데이트
            response.list?.lastOrNull()?.let {
                // An empty page has no last row, so the cursor stays where it was.
                cursorId = it.id!!
            }
            // A page shorter than pageSize is taken as the last one. For example, 7 rows against a
            // page size of 10 sets reachedEnd.
            if (response.list != null && response.list!!.size < pageSize) {
                reachedEnd = true
            }
        } else {
            // 실패 시
            if (response.resultMessage != null) {
                (getActivity() as SettingActivity)!!.showAlert(response.resultMessage!!)
            } else {
                (getActivity() as BaseActivity)!!.showAlert(getString(R.string.msg_load_error))
            }
        }
    }

    private fun requestPage() {
        // A call made while a request is in flight returns at once. The flag is cleared in
        // handleResponse, deliverResponse and onPageError.
        if (isLoading) return
        isLoading = true
        (getActivity() as BaseActivity).showLoading()
        // Recorded so onPageResponse can hold the result until at least one second has passed
        // since this moment.
        requestStartTime = System.currentTimeMillis()

        val disposable = SisApp.getBoardService().getMyComments(cursorId, pageSize)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onPageResponse(it) },
                { error -> onPageError(error) }
            )
        (getActivity() as BaseActivity).addDisposable(disposable)
    }

    private fun onPageResponse(response: MyListResponse?) {
        // 로딩 표시를 최소 1초 동안 유지
        val elapsed = System.currentTimeMillis() - requestStartTime
        // For example, a reply after 300 ms is posted with a 700 ms delay. A reply after 1200 ms
        // gives -200 and is handled at once.
        val remaining = 1000L - elapsed
        if (remaining > 0) {
            Handler(Looper.getMainLooper()).postDelayed({ deliverResponse(response) }, remaining)
        } else {
            response?.let { handleResponse(it) }
        }
    }

    private fun deliverResponse(response: MyListResponse?) {
        // By the time a delayed response runs, the fragment may be detached or its view destroyed.
        // In that case only the indicator and the loading flag are reset, and the page is dropped.
        if (!isAdded || view == null) {
            (getActivity() as? BaseActivity)?.hideLoading()
            isLoading = false
            return
        }
        response?.let { handleResponse(it) }
    }

    private fun onPageError(error: Throwable) {
        (getActivity() as BaseActivity).hideLoading()
        isLoading = false

        // handleError returns false when the activity did not deal with the error; only then is
        // the stack trace printed.
        if (!(getActivity() as BaseActivity).handleError(error)) {
            error.printStackTrace()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_my_comments, container, false)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // The listener is removed only if a view still exists at this point.
        val recyclerView = view?.findViewById<View>(R.id.ListRecyclerView) as RecyclerView?
        recyclerView?.removeOnScrollListener(scrollListener)
    }

    override fun onResume() {
        super.onResume()
        // userVisibleHint is checked because a fragment in a pager can be resumed while it is off
        // screen; loading then waits for setUserVisibleHint.
        if (userVisibleHint && !hasLoadedOnce) {
            requestPage()
            hasLoadedOnce = true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter wraps the fragment's own items list, so the rows it shows and that list are
        // one object.
        adapter = BoardListAdapter(items) { item -> openBoardView(item) }
        (requireView().findViewById<View>(R.id.ListRecyclerView) as RecyclerView?)!!.hasFixedSize()
        layoutManager = LinearLayoutManager(getActivity())
        (requireView().findViewById<View>(R.id.ListRecyclerView) as RecyclerView?)!!.setLayoutManager(layoutManager)
        (requireView().findViewById<View>(R.id.ListRecyclerView) as RecyclerView?)!!.setAdapter(adapter)
        (requireView().findViewById<View>(R.id.ListRecyclerView) as RecyclerView?)!!.addOnScrollListener(scrollListener)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Covers the case where the fragment becomes visible after it has already been resumed.
        if (isVisibleToUser && isResumed && !hasLoadedOnce) {
            requestPage()
            hasLoadedOnce = true
        }
    }

    /**
     * Called by the scroll listener. It uses the current cursorId, so it fetches the page after
     * the last row received.
     */
    fun loadMore() {
        requestPage()
    }
}
