package adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dormetro.android.R

/**
 * Rows of recent search texts. A tap on the text (layoutContainer) or on the delete button
 * (buttonDelete, tagged with the row index) is passed on as the tapped view.
 */
class RecentSearchAdapter(private val items: MutableList<String>, private val onClick: (View) -> Unit) :
    RecyclerView.Adapter<RecentSearchAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_recent_search, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The row's text view is the tap target for the search itself, so the receiver gets this
        // view on a text tap.
        val text = holder.itemView.findViewById<TextView>(R.id.layoutContainer)
        text.text = items[position]
        text.setOnClickListener { onClick(it) }
        val delete = holder.itemView.findViewById<View>(R.id.buttonDelete)
        // The delete tap passes only the view; the row index in its tag is how the receiver finds
        // the item. It is set on every bind because holders are reused for other rows.
        delete.tag = position
        delete.setOnClickListener { onClick(it) }
    }

    override fun getItemCount(): Int = items.size
}
