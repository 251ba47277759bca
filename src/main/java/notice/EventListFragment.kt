/*
 * Feeds NoticeRowsFragment the activity list, 30 rows per request, and records the newest id as
 * the activity tab's last seen id.
 */
package notice

import com.dormetro.android.SisApp
import com.dormetro.android.data.BoardActList
import com.dormetro.android.network.data.response.MyListResponse
import com.dormetro.android.ui.notification.NoticeActivity
import com.dormetro.android.utils.AppPref.instance as AppPref
import com.dormetro.android.utils.DateUtils.instance as DateUtils
import io.reactivex.Observable

/** The activity tab: what happened on the user's posts and comments; a tap opens the post. */
class EventListFragment : NoticeRowsFragment<BoardActList, MyListResponse>() {
    override fun request(lastId: Long): Observable<MyListResponse> = SisApp.getAppService().getActivityList(lastId, 30)
    override fun rows(resp: MyListResponse) = resp.list
    /**
     * A null id becomes 0, the same lastId that loadPage sends for the first page.
     */
    override fun idOf(row: BoardActList) = row.id ?: 0L
    override fun markSeen(id: Long) = AppPref.setActivityLastId(id)
    /**
     * The post's contents fill the title slot, and the board title fills the contents slot.
     */
    override fun texts(row: BoardActList) =
        arrayOf(row.contents, row.boardTitle, row.createOn?.let { DateUtils.formatDotDate(it) })
    override fun open(host: NoticeActivity, row: BoardActList) = host.openBoardView(row)
}
