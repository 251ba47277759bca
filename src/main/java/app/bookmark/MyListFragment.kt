/*
 * Shows a paged list of board posts and comments fetched from the board service, loads more as the
 * user scrolls, and opens the board view when an item is tapped. onViewCreated wires a
 * RecyclerView to MyListAdapter, which shares the fragment's items list, and schedules the first
 * request. The scroll listener calls loadMore, which runs requestBoards. deliverResponse holds
 * each reply so the loading indicator stays up at least a second, then handleResponse fills the
 * adapter and advances lastId as a paging cursor. The loading flag allows one request at a time,
 * and endReached stops paging once a short page arrives.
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
import app.base.BaseActivity
import app.base.BaseFragment
import com.dormetro.android.R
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

class MyListFragment : BaseFragment() {
    /**
     * Each holder inflates item_my_list without attaching it to the parent; RecyclerView attaches
     * it later.
     */
    class MyListViewHolder(parent: ViewGroup) : ContainerViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_my_list, parent, false))

    /**
     * Keeps a reference to the list it is given, not a copy, so replaceItems and appendItems also
     * change the list the fragment passed in.
     */
    class MyListAdapter(items: MutableList<BoardActList>, clickListener: (BoardActList) -> Unit) : RecyclerView.Adapter<MyListViewHolder>() {
        private val items: MutableList<BoardActList> = items

        private val clickListener: (BoardActList) -> Unit = clickListener

        override fun getItemCount(): Int {
            return this.items.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyListViewHolder {
            return MyListViewHolder(parent)
        }

        /**
         * Picks the icon and title by item type. BOARD shows a fixed title, while COMMENT and
         * every other type build a title from the board title. All types share the contents text,
         * the info line and the click handler.
         */
        override fun onBindViewHolder(holder: MyListViewHolder, position: Int) {
            val data = this.items[position]
            when(data.itemType) {
                BoardItemType.BOARD -> {
                    holder.itemView.findViewById<ImageView>(R.id.item_icon).setImageResource(R.drawable.ic_board)
                    holder.itemView.findViewById<EmojiTextView>(R.id.item_contents).text = data.contents
                    holder.itemView.findViewById<EmojiTextView>(R.id.item_title).text = holder.itemView.getContext().getString(R.string.add_board)
                }
                BoardItemType.COMMENT -> {
                    holder.itemView.findViewById<ImageView>(R.id.item_icon).setImageResource(R.drawable.ic_comment)
                    holder.itemView.findViewById<EmojiTextView>(R.id.item_contents).text = data.contents
                    // A title over ten characters is cut to its first ten plus "...", so a
                    // 14-character title becomes 10 characters and the ellipsis, while one of
                    // exactly 10 stays whole. boardTitle must be non-null here or the !! throws.
                    val title = if (data.boardTitle!!.length > 10) data.boardTitle?.substring(0, 10) + "..." else data.boardTitle
                    holder.itemView.findViewById<TextView>(R.id.item_title).text = String.format(holder.itemView.getContext().getString(R.string.add_comment), title)
                }
                else -> {
                    holder.itemView.findViewById<ImageView>(R.id.item_icon).setImageResource(R.drawable.ic_comment)
                    holder.itemView.findViewById<EmojiTextView>(R.id.item_contents).text = data.contents
                    // Uses the same truncation as the COMMENT branch, but formats it into
                    // add_comment_re.
                    val title = if (data.boardTitle!!.length > 10) data.boardTitle?.substring(0, 10) + "..." else data.boardTitle
                    holder.itemView.findViewById<TextView>(R.id.item_title).text = String.format(holder.itemView.getContext().getString(R.string.add_comment_re), title)
                }
            }
            // The info line is the relative time of createOn, a middle dot, then the category
            // name. createOn must be non-null.
            holder.itemView.findViewById<TextView>(R.id.item_info).text = DateUtils.formatRelativeTime(data.createOn!!) + " · " + data.categoryData?.name
            // The click goes through onItemClick to the listener given at construction, which the
            // fragment sets to startBoardActivity.
            holder.itemView.setOnClickListener({ onItemClick(data, it) })
        }

        /**
         * Used for the first page: it empties and refills the shared list, then redraws every row.
         */
        fun replaceItems(items: List<BoardActList>) {
            this.items.clear()
            this.items.addAll(items)
            notifyDataSetChanged()
        }

        /**
         * Used for later pages: it adds to the end, but still signals a full data change rather
         * than an inserted range.
         */
        fun appendItems(items: List<BoardActList>) {
            this.items.addAll(items)
            notifyDataSetChanged()
        }

        private fun onItemClick(data: BoardActList, itemView: View) {
            this.clickListener.invoke(data)
        }
    }

    private var adapter: MyListAdapter? = null

    /**
     * This is the same list instance the adapter reads and mutates.
     */
    private var items: MutableList<BoardActList> = mutableListOf()

    private var layoutManager: androidx.recyclerview.widget.LinearLayoutManager? = null

    /**
     * True from the start of requestBoards until a response or error is handled, which blocks
     * overlapping requests from repeated scroll events.
     */
    private var loading: Boolean = false

    /**
     * Set once a page returns fewer than pageSize items, after which the scroll listener no longer
     * asks for more.
     */
    private var endReached: Boolean = false

    private val pageSize: Int = 10

    /**
     * Paging cursor: 0 means no page has loaded yet, so the next reply replaces the list. After
     * that it holds the id of the last item received.
     */
    private var lastId: Long = 0L

    /**
     * Start time of the current request, which deliverResponse uses to pad the time the indicator
     * is shown.
     */
    private var requestTime: Long = 0L

    fun loadMore() {
        this.requestBoards()
    }

    /**
     * Returns at once while a request is pending. Otherwise it shows the activity's loading
     * indicator, records the start time and asks for pageSize items after lastId. The call runs on
     * the io scheduler, results arrive on the main thread, and the subscription is registered with
     * the activity through addDisposable.
     */
    private fun requestBoards() {
        if (this.loading) {
            return
        }
        this.loading = true
        (this.getActivity() as BaseActivity).showLoading()
        this.requestTime = System.currentTimeMillis()
        (this.getActivity() as BaseActivity).addDisposable(SisApp.getBoardService().getMyBoards(this.lastId!!, this.pageSize).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ this.deliverResponse(it) }, { this.handleError(it) }))
    }

    private fun deliverResponse(response: MyListResponse?) {
        // Keeps the loading indicator up for at least one second
        val delayTime: Long = 1000L - (System.currentTimeMillis() - this.requestTime!!)
        // For example, a reply after 300 ms is held 700 ms more, while one after 1200 ms gives a
        // negative delay and is handled at once.
        if (delayTime > 0L) {
            Handler(Looper.getMainLooper()).postDelayed({
                // The view may be gone by the time the delay ends. In that case only the indicator
                // and the loading flag are reset, so handleResponse never touches missing views.
                if (!this.isAdded || this.view == null) {
                    (this.getActivity() as? BaseActivity)?.hideLoading()
                    this.loading = false
                } else {
                    response?.let { this.handleResponse(it) }
                }
            }, delayTime)
        } else {
            response?.let { this.handleResponse(it) }
        }
    }

    /**
     * Clears the loading state first. On success it replaces or appends the page depending on
     * whether lastId is still 0, toggles the empty text, and moves the cursor. On failure it shows
     * the server message if there is one, otherwise a generic load error.
     */
    private fun handleResponse(response: MyListResponse) {
        (this.getActivity() as BaseActivity).hideLoading()
        this.loading = false
        if (response.isSuccess) {
            if (this.lastId!! == 0L) {
                this.adapter?.replaceItems(response.list!!)
            } else {
                this.adapter?.appendItems(response.list!!)
            }
            if (this.adapter?.itemCount == 0) {
                (this.findCachedView(R.id.empty_text) as TextView).visibility = View.VISIBLE
            } else (this.findCachedView(R.id.empty_text) as TextView).visibility = View.GONE

            // lastOrNull leaves lastId unchanged when a page is empty.
            val lastBoard : BoardActList? = response.list?.lastOrNull()
            if (lastBoard != null) {
                this.lastId = lastBoard!!.id!!
            }
            // With pageSize 10, a page of 7 sets endReached. A page of exactly 10 does not, so one
            // more request follows, and it may return an empty page.
            if (response.list != null && response.list!!.size < this.pageSize) {
                this.endReached = true
            }
        } else if (response.resultMessage != null) {
            (this.getActivity() as SettingActivity).showAlert(response.resultMessage)
        } else {
            (this.getActivity() as BaseActivity).showAlert(this.getString(R.string.msg_load_error))
        }
    }

    /**
     * Opens the board view for the item's bid, passed under "extra_view_idx".
     * FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing instance of that screen in the
     * task.
     */
    private fun startBoardActivity(data: BoardActList) {
        val viewIntent: Intent = Intent(this.getActivity(), BoardViewActivity::class.java!!)
        val bundle: Bundle = Bundle()
        bundle.putSerializable("extra_view_idx", data.bid)
        viewIntent.putExtras(bundle)
        viewIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        this.startActivity(viewIntent)
    }

    /**
     * Resets the loading flag so a later scroll can retry, then lets the activity handle the
     * error. The stack trace is printed only when the activity reports the error as unhandled.
     */
    private fun handleError(e: Throwable) {
        (this.getActivity() as BaseActivity).hideLoading()
        this.loading = false
        if (!(this.getActivity() as BaseActivity).handleError(e!!)) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_my_list, container, false)
    }

    /**
     * Clearing the cache here stops a later view from receiving views of the destroyed hierarchy.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        this.clearViewCache()
    }

    /**
     * Removes the scroll listener so it no longer calls into the fragment.
     */
    override fun onDetach() {
        super.onDetach()
        val recyclerView = this.findCachedView(R.id.recycler_view) as RecyclerView?
        recyclerView?.removeOnScrollListener(this.scrollListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter gets the fragment's own items list and startBoardActivity as its click
        // listener.
        this.adapter = MyListAdapter(this.items, this::startBoardActivity)

        val recyclerView = this.findCachedView(R.id.recycler_view) as RecyclerView
        recyclerView.hasFixedSize()

        this.layoutManager = LinearLayoutManager(this.getActivity())
        recyclerView.layoutManager = this.layoutManager
        recyclerView.adapter = this.adapter
        recyclerView.addOnScrollListener(this.scrollListener)

        // The first request waits 200 ms and runs only if the fragment is still added.
        Handler(Looper.getMainLooper()).postDelayed({
            if (this.isAdded) {
                this.requestBoards()
            }
        }, 200)
    }

    /**
     * Maps layout ids to views found in the current view. findCachedView fills it on demand.
     */
    private var viewCache: MutableMap<Int, View> = mutableMapOf()

    override fun clearViewCache() {
        this.viewCache.clear()
    }

    /**
     * Returns a cached view if there is one. Otherwise it looks the id up in the fragment's view
     * and caches only a non-null result, so a failed lookup is tried again next time.
     */
    fun findCachedView(resId: Int): View? {
        val viewCache: View? = this.viewCache[resId]
        if (viewCache != null) {
            return viewCache
        }
        val view: View? = this.view?.findViewById(resId)
        if (view != null) {
            this.viewCache.put(resId, view)
        }
        return view
    }

    // Requests the next page once the list is scrolled near its end
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // By value, totalItemCount is the number of attached child views, visibleItemCount is
            // the adapter's item count, and lastItem is the first visible position.
            val totalItemCount: Int = layoutManager?.childCount!!
            var visibleItemCount: Int = layoutManager?.itemCount!!
            val lastItem: Int = layoutManager?.findFirstVisibleItemPosition()!!
            // Checks whether the rows on screen reach the end of the list. For example, with 10
            // items, first visible 4 and 6 children, 6 + 4 >= 10, so the next page loads. Lists
            // shorter than pageSize never page, and a position of -1 means nothing is laid out.
            if (!loading && !endReached && totalItemCount + lastItem >= visibleItemCount && lastItem >= 0 && visibleItemCount >= pageSize) {
                this@MyListFragment.loadMore()
            }
        }
    }

}
