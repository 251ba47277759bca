/*
 * Holds the boards of a search result and binds each one to a feed BoardHolder row, with the
 * bookmark button hidden. The owner replaces the list with setItems for a new query and appends
 * later pages with addItems. Neither call notifies RecyclerView, so the caller does that after
 * each. A row tap hands that row's Board to onClick.
 */
package adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.emoji2.widget.EmojiTextView
import androidx.recyclerview.widget.RecyclerView
import app.feed.BoardHolder
import com.dormetro.android.R
import com.dormetro.android.data.Board
import com.dormetro.android.utils.DateUtils.instance as DateUtils

/**
 * Boards found by a search, in the feed's board row. A row tap passes its board on.
 */
class SearchResultAdapter(private val context: Context, private val onClick: (Board) -> Unit) :
    RecyclerView.Adapter<BoardHolder>() {

    private val boards: MutableList<Board> = mutableListOf()
    // The server's count of all matches; rows show only the pages loaded so far.
    private var totalCount = 0

    fun setTotalCount(count: Int) {
        totalCount = count
    }

    /**
     * Replaces the whole list, as for a new query. The items are copied in, so later changes to
     * the passed list are not seen here.
     */
    fun setItems(items: MutableList<Board>) {
        boards.clear()
        boards.addAll(items)
    }

    /**
     * Appends a further page after the rows already held.
     */
    fun addItems(items: MutableList<Board>) {
        boards.addAll(items)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BoardHolder = BoardHolder(parent)

    override fun onBindViewHolder(holder: BoardHolder, position: Int) {
        val board = boards[position]
        // Search rows never show the bookmark button.
        holder.itemView.findViewById<View>(R.id.bookmarkButton).visibility = View.GONE
        // A board without a category gets empty text, so a recycled row never keeps another
        // board's category.
        holder.itemView.findViewById<TextView>(R.id.categoryTextView).text = board.categoryData?.name ?: ""
        val title = holder.itemView.findViewById<EmojiTextView>(R.id.titleTextView)
        // Only a board with an image has its title passed through the holder's createSpannedText.
        // A null title stays null either way.
        title.text = if (board.hasImage) board.title?.let { holder.createSpannedText(it) } else board.title
        // createOn must be set, because the !! throws on a null date. The board_info format is
        // filled with the nickname, relative time, recommend count and comment count, in that
        // order.
        holder.itemView.findViewById<TextView>(R.id.subTextTextView).text = String.format(
            context.getString(R.string.board_info),
            board.getNickname(context.getString(R.string.nickname_private)),
            DateUtils.formatRelativeTime(board.createOn!!),
            board.recommendCount,
            board.commentCount
        )
        holder.itemView.setOnClickListener { onClick(board) }
    }

    override fun getItemCount(): Int = boards.size
}
