/*
 * Shows a bottom sheet that lists the report reasons with a close button. Tapping a row passes its
 * position to the host activity's openSettings, but only when the host is one of five known
 * activity types. The sheet then dismisses itself. The entries map is emptied when the view is
 * destroyed.
 */
package app.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import com.dormetro.android.R
import app.base.BaseBottomSheetDialog
import app.bookmark.ReportFragment
import com.dormetro.android.ui.board.BoardViewActivity
import com.dormetro.android.ui.board.CommentViewActivity
import com.dormetro.android.ui.chat.ChatActivity
import com.dormetro.android.ui.meet.MeetViewActivity
import com.dormetro.android.ui.profile.ProfileActivity
import com.dormetro.android.view.BottomSheetListView

class ItemPickerSheet : BaseBottomSheetDialog() {

    /**
     * A caller-filled map of any keys to any values, emptied by clearEntries when the view is
     * destroyed.
     */
    @JvmField
    var entries = mutableMapOf<Any, Any>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val itemPickerView = layoutInflater.inflate(R.layout.dlg_item_picker2, null).rootView
        itemPickerView.findViewById<Button>(R.id.btnClose).setOnClickListener { onCloseClick(it) }
        // Rows come from ReportFragment.getReportReasons(), so the position forwarded to the host is an
        // index into that list and must match its order.
        itemPickerView.findViewById<BottomSheetListView>(R.id.listView).adapter =
            ArrayAdapter(
                requireActivity(),
                R.layout.item_text_view_right, ReportFragment.getReportReasons()
            )
        // Every row tap goes to onItemSelected, which closes the sheet after forwarding.
        itemPickerView.findViewById<BottomSheetListView>(R.id.listView)
            .setOnItemClickListener { parent, view, position, id -> onItemSelected(parent, view, position, id) }
        return itemPickerView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearEntries()
    }

    /**
     * Overrides the base sheet's clearEntries, and onDestroyView calls it.
     */
    override fun clearEntries() {
        entries.clear()
    }

    private fun onCloseClick(view: View) {
        dismiss()
    }

    // Forwards the picked position to whichever host activity opened this sheet.
    private fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // For example, tapping the third row while hosted by ChatActivity calls
        // ChatActivity.openSettings(2). For any other host, nothing is forwarded, but the sheet
        // still closes.
        when (activity) {
            is MeetViewActivity -> {
                (activity as MeetViewActivity).openSettings(position)
            }
            is ProfileActivity -> {
                (activity as ProfileActivity).openSettings(position)
            }
            is ChatActivity -> {
                (activity as ChatActivity).openSettings(position)
            }
            is BoardViewActivity -> {
                (activity as BoardViewActivity).openSettings(position)
            }
            is CommentViewActivity -> {
                (activity as CommentViewActivity).openSettings(position)
            }
        }
        dismiss()
    }
}
