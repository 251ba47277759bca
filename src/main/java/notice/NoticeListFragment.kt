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
import com.dormetro.android.network.data.response.NoticeResponse
import com.dormetro.android.ui.notification.NoticeActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The notice tab of NoticeActivity: pages of notices, 30 at a time, the next page asked for with
 * the id of the last row. A tap hands the row to NoticeActivity.handleNotice.
 */
open class NoticeListFragment : Fragment() {
    private val items = mutableListOf<Notice>()
    private var loading = false
    private var reachedEnd = false

    protected open fun request(lastId: Long): Observable<NoticeResponse> =
        SisApp.getAppService().getNoticeList(lastId, 30)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rv = RecyclerView(inflater.context)
        rv.layoutManager = LinearLayoutManager(inflater.context)
        rv.adapter = NoticeAdapter()
        rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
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
        val lastId = items.lastOrNull()?.id ?: 0L
        (activity as BaseActivity).addDisposable(
            request(lastId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ resp -> onPageLoaded(resp) }, { err ->
                    loading = false
                    if (!(activity as BaseActivity).handleError(err)) {
                        err.printStackTrace()
                    }
                })
        )
    }

    private fun onPageLoaded(resp: NoticeResponse) {
        loading = false
        if (!resp.isSuccess) {
            resp.resultMessage?.let { (activity as BaseActivity).showAlert(it) }
            return
        }
        val page = resp.list ?: emptyList()
        if (page.size < 30) reachedEnd = true
        val start = items.size
        items.addAll(page)
        (view as? RecyclerView)?.adapter?.notifyItemRangeInserted(start, page.size)
    }

    private inner class NoticeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_notice_row, parent, false)
            ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val notice = items[position]
            holder.itemView.findViewById<TextView>(R.id.notice_row_title).text = notice.title
            holder.itemView.findViewById<TextView>(R.id.notice_row_contents).text = notice.contents
            holder.itemView.findViewById<TextView>(R.id.notice_row_date).text = notice.getDate()
            holder.itemView.setOnClickListener { (activity as? NoticeActivity)?.handleNotice(notice) }
        }

        override fun getItemCount() = items.size
    }
}
