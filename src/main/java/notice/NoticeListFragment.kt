/*
 * Subclasses supply the request, row extraction, ids, texts and tap action. The base class keeps
 * the rows, gates loadPage with loading and reachedEnd, and binds each row into a three-text
 * layout. Loading starts when the view is created and goes on whenever the list can no longer
 * scroll down. NoticeListFragment is the notice tab's subclass.
 */
package notice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseActivity
import com.dormetro.android.R
import com.dormetro.android.SisApp
import com.dormetro.android.data.Notice
import com.dormetro.android.network.data.response.BaseResponse
import com.dormetro.android.network.data.response.NoticeResponse
import com.dormetro.android.ui.notification.NoticeActivity
import com.dormetro.android.utils.AppPref.instance as AppPref
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * A tab of NoticeActivity: pages of rows, 30 at a time, the next page asked for with the id of the
 * last row. The first page marks its newest id as seen, which clears Main's bell badge.
 */
abstract class NoticeRowsFragment<T, R : BaseResponse> : Fragment() {
    /**
     * Rows live on the fragment, not the view, so a rebuilt view shows them again and
     * onViewCreated skips the reload.
     */
    private val items = mutableListOf<T>()
    /**
     * Stops repeated onScrolled calls at the bottom from sending the same page twice.
     */
    private var loading = false
    private var reachedEnd = false

    protected abstract fun request(lastId: Long): Observable<R>
    protected abstract fun rows(resp: R): List<T>?
    protected abstract fun idOf(row: T): Long
    protected abstract fun markSeen(id: Long)
    /** The row's title, contents and date. */
    protected abstract fun texts(row: T): Array<String?>
    protected abstract fun open(host: NoticeActivity, row: T)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rv = RecyclerView(inflater.context)
        rv.layoutManager = LinearLayoutManager(inflater.context)
        rv.adapter = RowAdapter()
        rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // RecyclerView also calls onScrolled after a layout, so a first page too short to
                // fill the screen pulls in the next one at once.
                if (!recyclerView.canScrollVertically(1)) loadPage()
            }
        })
        return rv
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (items.isEmpty()) loadPage()
    }

    private fun loadPage() {
        if (loading || reachedEnd) return
        loading = true
        // 0 when nothing is loaded yet.
        val lastId = items.lastOrNull()?.let { idOf(it) } ?: 0L
        (activity as BaseActivity).addDisposable(
            request(lastId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ resp -> onPageLoaded(resp) }, { err ->
                    loading = false
                    // loading is cleared, so the next scroll retries; when handleError returns
                    // false, the only trace is a stack trace.
                    if (!(activity as BaseActivity).handleError(err)) {
                        err.printStackTrace()
                    }
                })
        )
    }

    private fun onPageLoaded(resp: R) {
        loading = false
        // A refused envelope adds no rows and leaves reachedEnd unset, so a later scroll asks
        // again.
        if (!resp.isSuccess) {
            resp.resultMessage?.let { (activity as BaseActivity).showAlert(it) }
            return
        }
        val page = rows(resp) ?: emptyList()
        // For example, a page of 12 ends paging, while a last page of exactly 30 costs one more
        // request, whose empty result then sets reachedEnd.
        if (page.size < 30) reachedEnd = true
        // Guarded by items.isEmpty(), so markSeen runs once per fragment, before the rows are
        // appended.
        if (items.isEmpty() && page.isNotEmpty()) markSeen(idOf(page[0]))
        val start = items.size
        items.addAll(page)
        (view as? RecyclerView)?.adapter?.notifyItemRangeInserted(start, page.size)
    }

    private inner class RowAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_notice_row, parent, false)
            ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = items[position]
            val texts = texts(row)
            holder.itemView.findViewById<TextView>(R.id.notice_row_title).text = texts[0]
            holder.itemView.findViewById<TextView>(R.id.notice_row_contents).text = texts[1]
            holder.itemView.findViewById<TextView>(R.id.notice_row_date).text = texts[2]
            // The host is looked up at tap time; outside a NoticeActivity a tap does nothing.
            holder.itemView.setOnClickListener { (activity as? NoticeActivity)?.let { open(it, row) } }
        }

        override fun getItemCount() = items.size
    }
}

/** The notice tab: a tap hands the notice to NoticeActivity.handleNotice. */
class NoticeListFragment : NoticeRowsFragment<Notice, NoticeResponse>() {
    override fun request(lastId: Long): Observable<NoticeResponse> = SisApp.getAppService().getNoticeList(lastId, 30)
    override fun rows(resp: NoticeResponse) = resp.list
    /**
     * Notice ids are used as they are, with no null fallback.
     */
    override fun idOf(row: Notice) = row.id
    override fun markSeen(id: Long) = AppPref.setNoticeLastReadIdx(id)
    override fun texts(row: Notice) = arrayOf<String?>(row.title, row.contents, row.getDate())
    override fun open(host: NoticeActivity, row: Notice) = host.handleNotice(row)
}
