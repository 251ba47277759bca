package notice

import com.dormetro.android.SisApp
import com.dormetro.android.network.data.response.NoticeResponse
import io.reactivex.Observable

/** The activity tab of NoticeActivity: the same list, filled from the activity events. */
class EventListFragment : NoticeListFragment() {
    override fun request(lastId: Long): Observable<NoticeResponse> =
        SisApp.getAppService().getActivityList(lastId, 30)
}
